/*
 * Runs the same jobs as the Forge tests against the NeoForge host, through g.neoforge(...), and
 * checks its summary, log and files. There is no shared field: each test builds its own folder
 * with game(dir), which writes WORLD and an empty mods/epicfight/mod.txt. Mapping JSON is written
 * with single quotes and turned into real JSON by q. The small helpers at the end build mapping
 * bodies and pick summary lines by prefix. The payload test round-trips SyncMappingsPayload
 * through its STREAM_CODEC and compares each field.
 */
package com.belronex;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.TrailMode;
import com.belronex.core.model.WeaponMapping;
import com.belronex.neoforge.load.AppliedMappings;
import com.belronex.neoforge.net.SyncMappingsPayload;
import com.google.gson.JsonParser;
import example.Games;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.network.FriendlyByteBuf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of JOBS.md on NeoForge 1.21, through the example host as it joins BelroNexNeoForge. */
class NeoForgeJobsTest {

    /**
     * Relative paths inside a game folder; every mapping file goes under MAPPINGS, and generated
     * skins and meshes are read back from PACK.
     */
    private static final String CONFIG = "config/belronex/";
    private static final String MAPPINGS = CONFIG + "mappings/";
    private static final String PACK = CONFIG + "generated_resources/";
    /**
     * Armor layer textures come from a resource pack here, not from a mod folder.
     */
    private static final String ARMOR_TEX = "resourcepacks/rp/assets/mymod/textures/models/armor/";

    /** One world for every run (single quotes stand for double ones). */
    private static final String WORLD = "{'entities': ["
            + " {'id': 'mymod:ghoul', 'texture': 'mymod:textures/entity/ghoul.png'},"
            + " {'id': 'mymod:wight', 'texture': 'mymod:textures/entity/wight.png'}, {'id': 'mymod:imp'},"
            + " {'id': 'minecraft:zombie', 'texture': 'minecraft:textures/entity/zombie.png'},"
            + " {'id': 'minecraft:creeper'}, {'id': 'minecraft:husk'}],"
            + " 'items': [{'id': 'mymod:x'}, {'id': 'mymod:y'}, {'id': 'mymod:z'}, {'id': 'minecraft:stick'}, {'id': 'mymod:brick', 'block': true},"
            + " {'id': 'mymod:plate_leggings', 'armor': {'slot': 'legs', 'material': 'mymod:plate'}},"
            + " {'id': 'mymod:tin_leggings', 'armor': {'slot': 'legs', 'material': 'mymod:tin'}}],"
            + " 'epicfight': {'patches': [{'entity': 'minecraft:zombie', 'armature': true},"
            + " {'entity': 'minecraft:creeper'}],"
            + " 'weapon_types': ['epicfight:sword', 'epicfight:greatsword']}}";

    @TempDir
    Path dir;

    @Test
    void startWritesConfigLayoutAndKeepsExistingFiles() throws Exception {
        // The first run must create both files itself.
        Games g = game(dir);
        g.neoforge();
        assertTrue(g.exists(MAPPINGS + "_example.json.disabled"));
        assertTrue(g.read(CONFIG + "settings.json").contains("\"auto_resource_reload\": true"));

        // Second run with user content in both files, which must survive as written.
        g.file(MAPPINGS + "_example.json.disabled", "mine").file(CONFIG + "settings.json", "{}").neoforge();
        assertEquals("mine", g.read(MAPPINGS + "_example.json.disabled"));
        assertEquals("{}", g.read(CONFIG + "settings.json"));
    }

    @Test
    void datapackAndConfigMappingsAppliedAndBadFilesSkippedWithSourceAndReason() throws Exception {
        // Datapack files under data/<namespace>/belronex/mappings are named by that namespace and
        // the file stem.
        String data = "datapacks/dp/data/mymod/belronex/mappings/";
        // Both bad files fail on their format: one is format 2, the other has no format at all.
        Games.Run run = game(dir).file(data + "swords.json", weapons(sword("mymod:x")))
                .file(data + "broken.json", q("{'format': 2}"))
                .file(MAPPINGS + "good.json", weapons(sword("mymod:y")))
                .file(MAPPINGS + "bad.json", q("{'weapons': []}"))
                .neoforge();
        // Files from both sources apply, in this order.
        assertEquals(List.of("weapon mymod:x -> epicfight:sword {}", "weapon mymod:y -> epicfight:sword {}"),
                lines(run, "weapon "));
        assertTrue(run.log().contains("skipped mapping file config:bad.json: missing/unsupported format"), run.log());
        assertTrue(run.log().contains("skipped mapping file datapack:mymod:broken: missing/unsupported format"));
    }

    @Test
    void entityAliasedWithRendererButRefusedOnTextureMismatchOrMissingArmature() throws Exception {
        // Sizes: ghoul 64x64 matches the zombie, wight 64x32 does not. The imp is aliased to the
        // creeper, whose patch has no armature.
        Games.Run run = game(dir).png("resourcepacks/rp/assets/mymod/textures/entity/ghoul.png", 64, 64)
                .png("resourcepacks/rp/assets/mymod/textures/entity/wight.png", 64, 32)
                .png("resourcepacks/rp/assets/minecraft/textures/entity/zombie.png", 64, 64)
                .file(MAPPINGS + "mobs.json", mapping("'entities': [" + entity("mymod:ghoul", "epicfight:zombie")
                        + ", " + entity("mymod:wight", "epicfight:zombie") + ", "
                        + entity("mymod:imp", "minecraft:creeper") + "]"))
                .neoforge();
        assertEquals(List.of("entity mymod:ghoul -> minecraft:zombie renderer"), lines(run, "entity "));
        assertTrue(run.log().contains("mymod:wight: texture size mismatch 64x32 (target) vs 64x64 (preset)"));
        assertTrue(run.log().contains("preset entity minecraft:creeper has an EF patch but no armature"));
    }

    @Test
    void wildcardSkipsBlockItemsButANamedTargetItOutranksStillApplies() throws Exception {
        // The wildcard outranks the brick mapping but skips the block item, so the named
        // greatsword mapping stays in force.
        Games.Run run = game(dir).file(MAPPINGS + "w.json", weapons(
                "{'target': 'mymod:*', 'preset': 'epicfight:sword', 'priority': 1}",
                "{'target': 'mymod:brick', 'preset': 'epicfight:greatsword'}")).neoforge();
        assertTrue(run.has("weapon mymod:x -> epicfight:sword {}"), run.summary()::toString);
        assertTrue(run.has("weapon mymod:brick -> epicfight:greatsword {}"));
    }

    @Test
    void everyFailureIsLoggedWithItsReasonPastTheFirstTen() throws Exception {
        // Eleven ids, one past ten, and no weapon types in this world, so epicfight:spear fails
        // for each of them.
        String items = IntStream.range(0, 11).mapToObj(i -> "{'id': 'mymod:i" + i + "'}").collect(Collectors.joining(", "));
        Games many = new Games(dir).file("world.json", q("{'items': [" + items + "]}")).file("mods/epicfight/mod.txt", "")
                .file(MAPPINGS + "w.json", weapons("{'target': 'mymod:*', 'preset': 'epicfight:spear'}"));
        String log = many.neoforge().log();
        for (int i = 0; i < 11; i++) {
            assertTrue(log.contains("mymod:i" + i + ": unknown EF weapon type preset"), "mymod:i" + i);
        }
    }

    @Test
    void weaponParamsBoundAsNumbersAndBadOrUnknownOnesWarnedAndLeftOut() throws Exception {
        // x binds both params, while y's only params are a bad one and an unknown one.
        Games.Run run = game(dir).file(MAPPINGS + "w.json", weapons(
                "{'target': 'mymod:x', 'preset': 'epicfight:sword', 'params': {'impact': 2.5, 'max_strikes': 3}}",
                "{'target': 'mymod:y', 'preset': 'epicfight:sword', 'params': {'impact': 'abc', 'reach': 4}}"))
                .neoforge();
        // max_strikes is printed as 3, a whole number, while impact stays 2.5.
        assertTrue(run.has("weapon mymod:x -> epicfight:sword {impact=2.5, max_strikes=3}"), run.summary()::toString);
        // y still applies, with empty params.
        assertTrue(run.has("weapon mymod:y -> epicfight:sword {}"));
        assertTrue(run.log().contains("param 'impact' must be a number (was 'abc')"), run.log());
        assertTrue(run.log().contains("unknown param 'reach' ignored"));
    }

    @Test
    void trailSkinsFromTemplateOrOwnObjectNoneForNoneAndStaleOnesPruned() throws Exception {
        // Cases: x uses the sword template, y has its own trail, and z has none. othermod:w is not
        // installed, and a.json moves it to greatsword at priority 1.
        Games g = game(dir).file(PACK + "assets/oldmod/item_skins/old.json", "{}")
                .file(MAPPINGS + "w.json", weapons(sword("mymod:x"),
                        "{'target': 'mymod:y', 'preset': 'epicfight:sword', 'trail': {'lifetime': 9}}",
                        "{'target': 'mymod:z', 'preset': 'epicfight:sword', 'trail': 'none'}", sword("othermod:w")))
                .file(MAPPINGS + "a.json", weapons("{'target': 'othermod:w', 'preset': 'epicfight:greatsword', 'priority': 1}"));
        Games.Run run = g.neoforge();
        // z is missing from the list because its trail is none.
        assertEquals(List.of("file assets/mymod/item_skins/x.json", "file assets/mymod/item_skins/y.json",
                "file assets/othermod/item_skins/w.json", "file pack.mcmeta"), lines(run, "file "));
        assertTrue(g.read(PACK + "assets/othermod/item_skins/w.json").contains("\"end_pos\":[0.0,-0.24,-1.8]"));
        // The greatsword override gives end_pos -1.8, the plain sword -0.95.
        assertTrue(g.read(PACK + "assets/mymod/item_skins/x.json").contains("\"end_pos\":[0.0,-0.05,-0.95]"));
        assertEquals("{\"trail\":{\"lifetime\":9}}", g.read(PACK + "assets/mymod/item_skins/y.json"));
        assertFalse(g.exists(PACK + "assets/oldmod"));
        assertTrue(run.has("pack belronex_trails"));
    }

    @Test
    void armorMeshMeasuredFromInnerLayerTextureOfLeggings() throws Exception {
        // The outer layers are decoys of the other size: only the inner (layer 2) one may count.
        Games g = game(dir).file("mods/epicfight/assets/epicfight/animmodels/armor/leggins.json", Games.MESH)
                .png(ARMOR_TEX + "plate_layer_2.png", 128, 64).png(ARMOR_TEX + "plate_layer_1.png", 64, 32)
                .png(ARMOR_TEX + "tin_layer_2.png", 64, 32).png(ARMOR_TEX + "tin_layer_1.png", 128, 64)
                .file(MAPPINGS + "a.json", mapping("'armors': [{'target': 'mymod:plate_leggings'},"
                        + " {'target': 'mymod:tin_leggings'}]"));
        // The plate leggings' inner layer is 128x64, the tin leggings' inner layer 64x32.
        g.neoforge();
        String mesh = g.read(PACK + "assets/mymod/animmodels/armor/plate_leggings.json");
        // Parsed JSON is compared, so spacing in the written mesh does not matter.
        assertEquals(JsonParser.parseString("[0.25, 0.25, 0.5, 0.5]"), JsonParser.parseString(mesh).getAsJsonObject()
                .getAsJsonObject("vertices").getAsJsonObject("uvs").get("array"));
        // The tin leggings get no mesh, even though their outer layer is 128x64.
        assertFalse(g.exists(PACK + "assets/mymod/animmodels/armor/tin_leggings.json"));
    }

    @Test
    void syncPayloadRoundTripsEveryField() {
        // A LinkedHashMap keeps the param order fixed, so the text form of the params is stable
        // across the round trip.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("impact", "2.5");
        params.put("max_strikes", "3");
        // Covers positive, negative and zero priorities, a trail with JSON and one without, and
        // armors with both sizes null or both set.
        AppliedMappings sent = new AppliedMappings(
                Map.of("epicfight", List.of(new EntityMapping("mymod:ghoul", "epicfight:zombie", 4))),
                Map.of("epicfight", List.of(
                        new WeaponMapping("mymod:x", "epicfight:sword", params, 2, TrailMode.CUSTOM, "{\"a\":9}"),
                        new WeaponMapping("mymod:y", "epicfight:axe", Map.of(), -1, TrailMode.DISABLED, null))),
                List.of(new ArmorMapping("mymod:a", null, null, 0), new ArmorMapping("mymod:b", 128, 64, 7)));
        ByteBuf raw = Unpooled.buffer();
        SyncMappingsPayload.STREAM_CODEC.encode(new FriendlyByteBuf(raw), new SyncMappingsPayload(sent, 1, 3));
        SyncMappingsPayload got = SyncMappingsPayload.STREAM_CODEC.decode(new FriendlyByteBuf(raw));

        // Nothing may be left unread, so decode consumes exactly what encode wrote.
        assertEquals(0, raw.readableBytes());
        assertEquals(List.of(1, 3), List.of(got.index(), got.total()));
        assertEquals(sent.entities(), got.mappings().entities());
        // Weapons and armors are compared through the field lists built by the helpers below.
        assertEquals(weapons(sent), weapons(got.mappings()));
        assertEquals(armors(sent), armors(got.mappings()));
    }

    @Test
    void clientReloadsOncePerSyncOnlyWhenItsPackDiffersFromTheServers() throws Exception {
        // othermod:absent is not installed: the server binds no capability for it, the client keeps its skin.
        Games g = game(dir).file(MAPPINGS + "w.json", weapons(sword("mymod:x"), sword("othermod:absent")));
        assertTrue(g.neoforge().has("reloads 2"));
        Games.Run off = g.file(CONFIG + "settings.json", q("{'auto_resource_reload': false}")).neoforge();
        assertTrue(off.has("reloads 0"), off.summary()::toString);
        assertTrue(off.log().contains("auto_resource_reload is off"));

        // Every target is installed here, so the packs match and the client does not reload.
        Games same = game(dir.resolve("same")).file(MAPPINGS + "w.json", weapons(sword("mymod:x")));
        assertTrue(same.neoforge().has("reloads 0"));
    }

    @Test
    void devMappingInstalledOnlyWhenNotInProduction() throws Exception {
        Games g = game(dir);
        // The built-in husk and stick mappings must appear with --dev and be gone in the
        // production run that follows.
        Games.Run dev = g.neoforge("--dev");
        assertTrue(dev.has("entity minecraft:husk -> minecraft:zombie renderer"), dev.summary()::toString);
        assertTrue(dev.has("weapon minecraft:stick -> epicfight:greatsword {}"));
        Games.Run prod = g.neoforge();
        assertEquals(List.of(), lines(prod, "entity "));
        assertEquals(List.of(), lines(prod, "weapon "));
    }

    @Test
    void dedicatedServerBindsTheSameButWritesNoClientResources() throws Exception {
        Games g = game(dir).file(MAPPINGS + "m.json", mapping("'entities': ["
                + entity("mymod:ghoul", "epicfight:zombie")
                + "], 'weapons': [{'target': 'mymod:x', 'preset': 'epicfight:sword', 'params': {'impact': 2}}]"));
        // The integer 2 given for impact is printed as 2.0, because it is bound as a double.
        Games.Run run = g.neoforge("--server");
        assertEquals(List.of("entity mymod:ghoul -> minecraft:zombie", "weapon mymod:x -> epicfight:sword {impact=2.0}",
                "reloads 0"), run.summary());
        // The whole generated_resources folder must be absent.
        assertFalse(g.exists(PACK));
    }

    /** A game folder at {@code at} with {@link #WORLD} and Epic Fight loaded. */
    private static Games game(Path at) throws IOException {
        return new Games(at).file("world.json", q(WORLD)).file("mods/epicfight/mod.txt", "");
    }

    /**
     * Every single quote becomes a double quote, so no value written this way can contain an
     * apostrophe.
     */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    /**
     * body is the rest of a JSON object's members, in single quotes, without braces.
     */
    private static String mapping(String body) {
        return q("{'format': 1, " + body + "}");
    }

    /**
     * Joins the raw weapon entries into one format-1 mapping file.
     */
    private static String weapons(String... entries) {
        return mapping("'weapons': [" + String.join(", ", entries) + "]");
    }

    private static String sword(String target) {
        return "{'target': '" + target + "', 'preset': 'epicfight:sword'}";
    }

    private static String entity(String target, String preset) {
        return "{'target': '" + target + "', 'preset': '" + preset + "'}";
    }

    /**
     * Keeps the summary's order, so callers can compare against an exact list.
     */
    private static List<String> lines(Games.Run run, String prefix) {
        return run.summary().stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /**
     * Arrays.asList is used because it allows null elements such as trailJson; List.of would throw
     * on them.
     */
    private static List<List<Object>> weapons(AppliedMappings m) {
        return m.allWeapons().stream().map(w -> Arrays.<Object>asList(w.target(), w.preset(), w.params(),
                w.priority(), w.trailMode(), w.trailJson())).toList();
    }

    /**
     * Texture sizes may be null, hence Arrays.asList here as well.
     */
    private static List<List<Object>> armors(AppliedMappings m) {
        return m.armors().stream().map(a -> Arrays.<Object>asList(a.target(), a.textureWidth(), a.textureHeight(),
                a.priority())).toList();
    }
}
