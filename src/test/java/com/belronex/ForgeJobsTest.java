/*
 * Builds a throwaway game folder with Games under a JUnit temp directory, adds mapping, settings
 * and texture files, starts the Forge host through game.forge(...), and then checks the run's
 * summary lines, its log text and the files left on disk. Every test starts from the world that
 * world() writes before it, and file() calls made later add to that folder or overwrite files in
 * it before the next run. Several tests run the same folder twice so that a changed setting or
 * mapping takes effect on the second start. The last test skips the host and round-trips a
 * SyncMappingsPacket through a Netty buffer.
 */
package com.belronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.TrailMode;
import com.belronex.core.model.WeaponMapping;
import com.belronex.forge.load.AppliedMappings;
import com.belronex.forge.net.SyncMappingsPacket;

import example.Games;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of JOBS.md on Forge, through BelroNex as the example host starts it. */
class ForgeJobsTest {

    /**
     * Only the zombie patch has an armature, so the skeleton works as a preset that has a patch
     * but no armature. mymod:arrow is the only misc entity and mymod:brick the only block item,
     * which the wildcard tests rely on. The three listed weapon types are the presets these tests
     * treat as known, so epicfight:spear is reported as unknown.
     */
    static final String WORLD = """
            {"entities": [
               {"id": "minecraft:zombie", "texture": "minecraft:textures/entity/zombie.png"},
               {"id": "minecraft:skeleton"}, {"id": "minecraft:husk"},
               {"id": "mymod:ghoul", "texture": "mymod:textures/entity/ghoul.png"},
               {"id": "mymod:wraith", "texture": "mymod:textures/entity/wraith.png"},
               {"id": "mymod:arrow", "category": "misc"}],
             "items": [{"id": "minecraft:stick"}, {"id": "mymod:katana"}, {"id": "mymod:brick", "block": true},
               {"id": "mymod:plate_helmet", "armor": {"slot": "head", "material": "mymod:plate"}},
               {"id": "mymod:mail_boots", "armor": {"slot": "feet", "material": "mymod:mail"}}],
             "epicfight": {"patches": [{"entity": "minecraft:zombie", "armature": true}, {"entity": "minecraft:skeleton"}],
               "weapon_types": ["epicfight:sword", "epicfight:greatsword", "epicfight:fist"]},
             "player": ["mymod:katana"]}
            """;

    /**
     * JUnit gives each test a fresh directory, so files written by one test never reach another.
     */
    @TempDir
    Path dir;
    /**
     * Rebuilt by world() before each test; tests that need a different world build their own Games
     * in a subfolder of dir instead.
     */
    Games game;

    @BeforeEach
    void world() throws Exception {
        // Texture sizes carry the alias and armor cases. The zombie and ghoul textures are 64x64
        // while the wraith's is 64x32, which gives the size mismatch. The plate armor layer is
        // 128x64 and the mail layer 64x32, matching the armor mesh test.
        game = new Games(dir).file("world.json", WORLD)
                .png("resourcepacks/rp/assets/minecraft/textures/entity/zombie.png", 64, 64)
                .png("mods/mymod/assets/mymod/textures/entity/ghoul.png", 64, 64)
                .png("mods/mymod/assets/mymod/textures/entity/wraith.png", 64, 32)
                .png("mods/mymod/assets/mymod/textures/models/armor/plate_layer_1.png", 128, 64)
                .png("mods/mymod/assets/mymod/textures/models/armor/mail_layer_1.png", 64, 32)
                .file("mods/epicfight/assets/epicfight/animmodels/armor/helmet.json", Games.MESH)
                .file("mods/epicfight/assets/epicfight/animmodels/armor/boots.json", Games.MESH);
    }

    /**
     * body is the rest of a JSON object's members without braces, since "format": 1 is put in
     * front of it. Reusing a name overwrites that file, as the wildcard test does between its two
     * runs.
     */
    private Games mapping(String name, String body) throws Exception {
        return game.file("config/belronex/mappings/" + name, "{\"format\": 1, " + body + "}");
    }

    @Test
    void startWritesTheConfigLayoutWithoutOverwriting() throws Exception {
        // Written before the first start, so the run must keep this content instead of writing its
        // defaults.
        game.file("config/belronex/settings.json", "{\"auto_trails\": false}");
        Games.Run run = game.forge();
        assertTrue(game.read("config/belronex/mappings/_example.json.disabled").contains("\"format\": 1"));
        assertEquals("{\"auto_trails\": false}", game.read("config/belronex/settings.json"));
        // The trail pack is still listed although this settings file turns auto_trails off.
        assertTrue(run.has("pack belronex_trails"));
    }

    @Test
    void withoutEpicFightTheBackendIsUnavailableAndItsMappingsAreSkipped() throws Exception {
        // This folder has no mods/epicfight directory at all, so the backend registers as
        // unavailable and its one mapping is counted as skipped, not applied.
        Games bare = new Games(dir.resolve("bare")).file("world.json", WORLD).file("config/belronex/mappings/w.json",
                "{\"format\": 1, \"weapons\": [{\"target\": \"mymod:katana\", \"preset\": \"epicfight:sword\"}]}");
        Games.Run run = bare.forge();
        assertTrue(run.log().contains("Registered backend 'epicfight' (available=false)"));
        assertTrue(run.log().contains("1 mapping(s) skipped: backend 'epicfight' unavailable (mod not loaded)"));
        assertFalse(run.summary().stream().anyMatch(l -> l.startsWith("weapon")));
    }

    @Test
    void configAndDatapackMappingsApplyWhileABadFileIsSkippedWithItsReason() throws Exception {
        mapping("good.json", "\"weapons\": [{\"target\": \"mymod:katana\", \"preset\": \"epicfight:sword\"}]");
        game.file("config/belronex/mappings/bad.json", "{\"format\": 2}")
                .file("config/belronex/mappings/notes.txt", "not a mapping")
                .file("datapacks/dp/data/mymod/belronex/mappings/ghoul.json",
                        "{\"format\": 1, \"entities\": [{\"target\": \"mymod:ghoul\", \"preset\": \"epicfight:zombie\"}]}")
                .file("datapacks/dp/data/mymod/belronex/mappings/broken.json", "{\"format\": 1, \"weapons\": {}}");
        Games.Run run = game.forge();
        // The good file still applies even though other files in the same folder were skipped.
        assertTrue(run.has("weapon mymod:katana -> epicfight:sword {}"));
        // The epicfight:zombie preset shows up in the summary as the vanilla zombie's renderer.
        assertTrue(run.has("entity mymod:ghoul -> minecraft:zombie renderer"));
        assertTrue(run.log().contains("skipped mapping file config:bad.json: missing/unsupported format, expected 1 (was 2)"));
        assertTrue(run.log().contains("skipped mapping file datapack:mymod:broken: \"weapons\" must be an array"));
        assertFalse(run.log().contains("notes.txt"));
    }

    @Test
    void wildcardsSkipNonMobsAndBlockItemsAndUnmatchedTargetsAreWarned() throws Exception {
        // Both wildcards cover every mymod id in WORLD, and othermod has no installed id at all.
        mapping("wild.json", "\"entities\": [{\"target\": \"mymod:*\", \"preset\": \"minecraft:zombie\"}],"
                + " \"weapons\": [{\"target\": \"mymod:*\", \"preset\": \"epicfight:sword\"},"
                + " {\"target\": \"othermod:*\", \"preset\": \"epicfight:sword\"}]");
        Games.Run run = game.forge();
        assertTrue(run.has("entity mymod:ghoul -> minecraft:zombie renderer"));
        assertTrue(run.has("weapon mymod:katana -> epicfight:sword {}"));
        // The misc entity and the block item must not be bound by either wildcard, and the log
        // must report two skipped targets.
        assertFalse(run.summary().stream().anyMatch(l -> l.contains("mymod:arrow") || l.contains("mymod:brick")));
        assertTrue(run.log().contains("wildcard safety: 2 target(s) skipped"));
        // A pattern that matches nothing is warned about and does not stop the other mappings.
        assertTrue(run.log().contains("weapon mapping target 'othermod:*' matched no installed id"));

        // A wildcard that outranks a named target and is skipped for it leaves the named one in force.
        mapping("wild.json", "\"entities\": [{\"target\": \"mymod:*\", \"preset\": \"minecraft:zombie\", \"priority\": 1},"
                + " {\"target\": \"mymod:arrow\", \"preset\": \"minecraft:zombie\"}],"
                + " \"weapons\": [{\"target\": \"mymod:*\", \"preset\": \"epicfight:sword\", \"priority\": 1},"
                + " {\"target\": \"mymod:brick\", \"preset\": \"epicfight:fist\"}]");
        // Second run on the same folder, after wild.json was rewritten with priority 1 on the
        // wildcards.
        run = game.forge();
        // The supplier prints the whole summary only when the assertion fails.
        assertTrue(run.has("entity mymod:arrow -> minecraft:zombie renderer"), run.summary()::toString);
        assertTrue(run.has("weapon mymod:brick -> epicfight:fist {}"));
    }

    @Test
    void everyFailureIsLoggedWithItsReasonPastTheFirstTen() throws Exception {
        // Eleven items, one more than ten, so the loop below proves the log keeps a reason for
        // each failure instead of stopping after ten.
        String items = IntStream.range(0, 11).mapToObj(i -> "{\"id\": \"mymod:i" + i + "\"}").collect(Collectors.joining(", "));
        // A separate folder with only these eleven items and no weapon types, so epicfight:spear
        // fails for every one of them.
        Games many = new Games(dir.resolve("many")).file("world.json", "{\"items\": [" + items + "]}")
                .file("mods/epicfight/mod.txt", "").file("config/belronex/mappings/w.json",
                        "{\"format\": 1, \"weapons\": [{\"target\": \"mymod:*\", \"preset\": \"epicfight:spear\"}]}");
        String log = many.forge().log();
        for (int i = 0; i < 11; i++) {
            // The message names the id whose line is missing.
            assertTrue(log.contains("mymod:i" + i + ": unknown EF weapon type preset"), "mymod:i" + i);
        }
    }

    @Test
    void entityAliasIsRefusedWithoutArmatureOrOnATextureSizeMismatch() throws Exception {
        // One case per outcome: the ghoul matches the zombie's 64x64 texture, the wraith's 64x32
        // texture does not, the skeleton has a patch but no armature, and WORLD has no creeper
        // patch.
        mapping("entities.json", "\"entities\": [{\"target\": \"mymod:ghoul\", \"preset\": \"epicfight:zombie\"},"
                + " {\"target\": \"mymod:wraith\", \"preset\": \"minecraft:zombie\"},"
                + " {\"target\": \"minecraft:husk\", \"preset\": \"minecraft:skeleton\"},"
                + " {\"target\": \"mymod:arrow\", \"preset\": \"epicfight:creeper\"}]");
        Games.Run run = game.forge();
        // Only the ghoul survives among the entity lines; the other three appear only in the log.
        assertEquals(List.of("entity mymod:ghoul -> minecraft:zombie renderer"),
                run.summary().stream().filter(l -> l.startsWith("entity")).toList());
        assertTrue(run.log().contains("mymod:wraith: texture size mismatch 64x32 (target) vs 64x64 (preset)"));
        assertTrue(run.log().contains("minecraft:husk: preset entity minecraft:skeleton has an EF patch but no armature"));
        assertTrue(run.log().contains("mymod:arrow: no EF entity patch found for preset 'epicfight:creeper'"));
    }

    @Test
    void weaponParamsAreBoundAndBadOnesLeftOut() throws Exception {
        // Param cases: impact is a valid number, "abc" is not a number, 2.5 is not a whole number
        // for max_strikes, the text "1" still counts as a number for speed_bonus, and foo is
        // unknown. The expected messages are the ones NumericParams builds, where getInt("2.5")
        // fails in intValueExact and getDouble("1") gives 1.0.
        mapping("weapons.json", "\"weapons\": [{\"target\": \"mymod:katana\", \"preset\": \"epicfight:sword\", \"params\":"
                + " {\"impact\": 2.5, \"armor_negation\": \"abc\", \"max_strikes\": 2.5, \"speed_bonus\": \"1\", \"foo\": 1}},"
                + " {\"target\": \"minecraft:stick\", \"preset\": \"epicfight:spear\"}]");
        Games.Run run = game.forge();
        // Bad params are dropped one by one while the good ones stay bound, so a single bad param
        // does not reject the whole mapping; speed_bonus is printed as 1.0 because it is read as a
        // double.
        assertTrue(run.has("weapon mymod:katana -> epicfight:sword {impact=2.5, speed_bonus=1.0}"));
        assertTrue(run.log().contains("param 'armor_negation' must be a number (was 'abc')"));
        assertTrue(run.log().contains("param 'max_strikes' must be a whole number (was '2.5')"));
        assertTrue(run.log().contains("unknown param 'foo' ignored"));
        assertTrue(run.log().contains("minecraft:stick: unknown EF weapon type preset: epicfight:spear"));
    }

    @Test
    void trailSkinsFollowTemplateCustomNoneAndAutoTrails() throws Exception {
        // A stale skin from an earlier run that no mapping asks for any more.
        game.file("config/belronex/generated_resources/assets/oldmod/item_skins/old.json", "{}");
        // The cases are: katana uses the template skin, brick has its own trail object, and
        // plate_helmet asks for none. stick lives in the minecraft namespace, and othermod:blade
        // is not installed.
        mapping("trails.json", "\"weapons\": [{\"target\": \"mymod:katana\", \"preset\": \"epicfight:sword\"},"
                + " {\"target\": \"mymod:brick\", \"preset\": \"epicfight:fist\", \"trail\": {\"color\": [1, 2, 3]}},"
                + " {\"target\": \"mymod:plate_helmet\", \"preset\": \"epicfight:sword\", \"trail\": \"none\"},"
                + " {\"target\": \"minecraft:stick\", \"preset\": \"epicfight:fist\"},"
                + " {\"target\": \"othermod:blade\", \"preset\": \"epicfight:sword\"}]");
        // The higher priority lets this file move blade to the greatsword preset.
        mapping("a.json", "\"weapons\": [{\"target\": \"othermod:blade\", \"preset\": \"epicfight:greatsword\", \"priority\": 1}]");
        Games.Run run = game.forge();
        String skins = "config/belronex/generated_resources/assets/";
        // The greatsword override gives the longer end_pos; the NeoForge test expects -0.95 from a
        // plain sword.
        assertTrue(game.read(skins + "othermod/item_skins/blade.json").contains("\"end_pos\":[0.0,-0.24,-1.8]"));
        assertTrue(game.read(skins + "mymod/item_skins/katana.json").contains("\"particle_type\":\"epicfight:swing_trail\""));
        // A custom trail is written exactly as given, wrapped in a trail object.
        assertEquals("{\"trail\":{\"color\":[1,2,3]}}", game.read(skins + "mymod/item_skins/brick.json"));
        assertFalse(game.exists(skins + "mymod/item_skins/plate_helmet.json"));
        // The stick's mapping leaves no files in a minecraft folder, and the stale oldmod folder
        // is removed.
        assertFalse(game.exists(skins + "minecraft"));
        assertFalse(game.exists(skins + "oldmod"));
        // Four weapon lines: katana, brick, plate_helmet and stick. The blade gets a skin but
        // binds nothing, because it is not installed.
        assertEquals(4, run.summary().stream().filter(l -> l.startsWith("weapon")).count());

        // With auto_trails off, the template skin for katana goes away while the brick's custom
        // trail stays.
        game.file("config/belronex/settings.json", "{\"auto_trails\": false}");
        game.forge();
        assertFalse(game.exists(skins + "mymod/item_skins/katana.json"));
        assertTrue(game.exists(skins + "mymod/item_skins/brick.json"));
    }

    @Test
    void malformedSettingsFallBackToTheDefaultsWithAWarning() throws Exception {
        // Cut-off JSON, so the settings cannot be parsed.
        game.file("config/belronex/settings.json", "{ auto_trails: ");
        mapping("trails.json", "\"weapons\": [{\"target\": \"mymod:katana\", \"preset\": \"epicfight:sword\"}]");
        Games.Run run = game.forge();
        assertTrue(run.log().contains("settings.json unreadable/malformed; using auto_trails=true (default)"));
        // The default auto_trails=true still lets the katana get a template skin.
        assertTrue(run.has("file assets/mymod/item_skins/katana.json"));
    }

    @Test
    void armorMeshIsWrittenForA128x64TextureAndNotFor64x32() throws Exception {
        // The plate helmet's 128x64 layer gets a mesh, while the mail boots' 64x32 layer gets
        // neither a mesh nor a summary line.
        mapping("armor.json", "\"armors\": [{\"target\": \"mymod:plate_helmet\"}, {\"target\": \"mymod:mail_boots\"}]");
        Games.Run run = game.forge();
        String mesh = game.read("config/belronex/generated_resources/assets/mymod/animmodels/armor/plate_helmet.json");
        // Spaces are removed so that the check does not depend on how the mesh is formatted; on
        // failure the message shows the mesh.
        assertTrue(mesh.replace(" ", "").contains("\"array\":[0.25,0.25,0.5,0.5]"), mesh);
        assertFalse(run.summary().stream().anyMatch(l -> l.contains("mail_boots")));
    }

    @Test
    void syncMakesTheClientRegenerateAndReloadOncePerSync() throws Exception {
        // othermod:blade is not installed: the server binds nothing for it, while the client's merged
        // mappings give it a skin, so each sync changes the pack. The example's client shares the
        // server's folder, so /reload rewrites the server's pack and the next sync reloads again.
        mapping("sync.json", "\"weapons\": [{\"target\": \"mymod:katana\", \"preset\": \"epicfight:sword\"},"
                + " {\"target\": \"othermod:blade\", \"preset\": \"epicfight:sword\"}]");
        // The checks below cover the client's skin for the absent blade, two reloads over the run,
        // and a server that bound only the katana.
        Games.Run run = game.forge();
        assertTrue(run.has("file assets/othermod/item_skins/blade.json"));
        assertTrue(run.has("reloads 2"));
        assertTrue(run.log().contains("applied server mappings: 0 entity, 1 weapon, 0 armor (0 failed)"));

        // Turning auto_resource_reload off gives no reloads and a hint telling the player how to
        // reload by hand.
        game.file("config/belronex/settings.json", "{\"auto_resource_reload\": false}");
        run = game.forge();
        assertTrue(run.has("reloads 0"));
        assertTrue(run.log().contains("Press F3+T (or restart) to see them (auto_resource_reload is off)"));
    }

    @Test
    void reloadRefreshesTheHeldStacksOfRemappedItems() throws Exception {
        // The katana mapping comes from config and the stick mapping from a datapack. The player
        // in WORLD lists mymod:katana, and one player's held items are expected to be refreshed.
        mapping("sync.json", "\"weapons\": [{\"target\": \"mymod:katana\", \"preset\": \"epicfight:sword\"}]");
        game.file("datapacks/dp/data/mymod/belronex/mappings/stick.json",
                "{\"format\": 1, \"weapons\": [{\"target\": \"minecraft:stick\", \"preset\": \"epicfight:fist\"}]}");
        Games.Run run = game.forge();
        assertTrue(run.log().contains("BelroNex datapack mappings: 1 file(s) loaded, 0 skipped"));
        assertTrue(run.log().contains("refreshed held items of 1 player(s)"));
        // Nothing here makes the client's pack differ from the server's, so no resource reload is
        // expected.
        assertTrue(run.has("reloads 0"));
    }

    @Test
    void devMappingIsInstalledOnlyWhenNotInProduction() throws Exception {
        // No mapping files exist, so a production run binds nothing; only --dev adds the built-in
        // husk and stick mappings.
        assertFalse(game.forge().summary().stream().anyMatch(l -> l.startsWith("weapon") || l.startsWith("entity")));
        Games.Run dev = game.forge("--dev");
        assertTrue(dev.has("entity minecraft:husk -> minecraft:zombie renderer"));
        assertTrue(dev.has("weapon minecraft:stick -> epicfight:greatsword {}"));
    }

    @Test
    void dedicatedServerAppliesAndSyncsButWritesNoClientResources() throws Exception {
        mapping("all.json", "\"entities\": [{\"target\": \"mymod:ghoul\", \"preset\": \"epicfight:zombie\"}],"
                + " \"weapons\": [{\"target\": \"mymod:katana\", \"preset\": \"epicfight:sword\"}],"
                + " \"armors\": [{\"target\": \"mymod:plate_helmet\", \"texture_width\": 128, \"texture_height\": 64}]");
        // The full-list equality means there are no file or pack lines, the entity line has no
        // renderer suffix, and the armor mapping adds no line.
        Games.Run run = game.forge("--server");
        assertEquals(List.of("entity mymod:ghoul -> minecraft:zombie", "weapon mymod:katana -> epicfight:sword {}", "reloads 0"),
                run.summary());
        assertFalse(game.exists("config/belronex/generated_resources"));
        // The settings file is still written on a dedicated server, even though no client
        // resources are.
        assertTrue(game.exists("config/belronex/settings.json"));
    }

    @Test
    void syncPacketRoundTripsEveryField() {
        // Covers a custom trail with JSON and priority 3, then a disabled trail with null JSON.
        WeaponMapping custom = new WeaponMapping("a:sword", "epicfight:sword", Map.of("impact", "2"), 3,
                TrailMode.CUSTOM, "{\"color\":[1,2,3]}");
        WeaponMapping disabled = new WeaponMapping("a:axe", "epicfight:axe", Map.of(), 0, TrailMode.DISABLED, null);
        // The entity mapping has a negative priority and the armor mapping a null height, so both
        // signs and nulls are covered.
        AppliedMappings sent = new AppliedMappings(Map.of("epicfight", List.of(new EntityMapping("a:b", "minecraft:zombie", -1))),
                Map.of("epicfight", List.of(custom, disabled)),
                List.of(new ArmorMapping("a:helmet", 128, null, 2)));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // With the numbers 1 and 2, the decoded packet must count as last but not first.
        SyncMappingsPacket.encode(new SyncMappingsPacket(sent, 1, 2), buf);
        SyncMappingsPacket got = SyncMappingsPacket.decode(buf);
        // Nothing may be left unread, so decode consumes exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
        assertTrue(got.isLast() && !got.isFirst());
        assertEquals(sent.entities(), got.mappings().entities());
        // Armors and weapons are compared by their text form, entities with equals.
        assertEquals(sent.armors().toString(), got.mappings().armors().toString());
        assertEquals(sent.weapons().toString(), got.mappings().weapons().toString());
    }
}
