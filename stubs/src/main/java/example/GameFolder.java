package example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.item.WeaponTypeReloadListener;

/**
 * Example host, the part both loaders share: the game folder and its {@code world.json}, the game's
 * registries and Epic Fight's tables filled from it, the client, the server and the summary lines.
 *
 * <pre>
 * world.json: {
 *   "entities": [{"id": "mymod:ghoul", "category": "monster", "texture": "mymod:textures/entity/ghoul.png"}],
 *   "items": [{"id": "mymod:katana"}, {"id": "mymod:brick", "block": true},
 *             {"id": "mymod:plate_helmet", "armor": {"slot": "head", "material": "mymod:plate"}}],
 *   "epicfight": {"patches": [{"entity": "minecraft:zombie", "armature": true}],
 *                 "weapon_types": ["epicfight:sword"]},
 *   "player": ["mymod:katana"]
 * }
 * </pre>
 */
final class GameFolder {

    private static final ResourceLocation SYNC_CHANNEL = new ResourceLocation("belronex", "sync");

    private final Path dir;
    private final JsonObject world;
    private final List<Pack> packs = new ArrayList<>();

    GameFolder(Path dir) throws IOException {
        this.dir = dir;
        this.world = JsonParser.parseString(Files.readString(dir.resolve("world.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** Epic Fight counts as loaded when its mod folder is there. */
    Path epicFight() {
        Path ef = dir.resolve("mods/epicfight");
        return Files.isDirectory(ef) ? ef : null;
    }

    /** The entity ids Epic Fight patches, each with whether it has an armature. */
    Map<String, Boolean> patches() {
        Map<String, Boolean> patches = new LinkedHashMap<>();
        for (JsonElement p : array(section("epicfight"), "patches")) {
            JsonObject o = p.getAsJsonObject();
            patches.put(o.get("entity").getAsString(), o.has("armature") && o.get("armature").getAsBoolean());
        }
        return patches;
    }

    /** Fills the game's registries and Epic Fight's armatures, weapon types and renderers. */
    void fillRegistries() {
        for (JsonElement e : array(world, "entities")) {
            JsonObject o = e.getAsJsonObject();
            BuiltInRegistries.ENTITY_TYPE.register(new ResourceLocation(o.get("id").getAsString()),
                    new EntityType<>(MobCategory.valueOf(string(o, "category", "monster").toUpperCase(Locale.ROOT))));
        }
        for (JsonElement e : array(world, "items")) {
            JsonObject o = e.getAsJsonObject();
            BuiltInRegistries.ITEM.register(new ResourceLocation(o.get("id").getAsString()), item(o));
        }
        patches().forEach((id, armature) -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(new ResourceLocation(id));
            if (armature && type != null) {
                Armatures.registerEntityTypeArmature(type, () -> new Armature(id));
                RenderEngine.getInstance().registerRenderer(id);
            }
        });
        array(section("epicfight"), "weapon_types").forEach(t -> WeaponTypeReloadListener.register(t.getAsString()));
    }

    private static Item item(JsonObject o) {
        if (o.has("armor")) {
            JsonObject armor = o.getAsJsonObject("armor");
            String material = armor.get("material").getAsString();
            return new ArmorItem(new ArmorMaterial(material, List.of(new ArmorMaterial.Layer(new ResourceLocation(material)))),
                    EquipmentSlot.valueOf(armor.get("slot").getAsString().toUpperCase(Locale.ROOT)));
        }
        return o.has("block") && o.get("block").getAsBoolean() ? new BlockItem() : new Item();
    }

    /** The client: resources from resource packs, mods and added packs; a renderer per textured entity. */
    Minecraft startClient() {
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        for (JsonElement e : array(world, "entities")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("texture")) {
                renderers.put(BuiltInRegistries.ENTITY_TYPE.get(new ResourceLocation(o.get("id").getAsString())),
                        new EntityRenderer<>(new ResourceLocation(o.get("texture").getAsString())));
            }
        }
        Minecraft minecraft = new Minecraft(new ResourceManager(() -> {
            List<Path> roots = new ArrayList<>(subfolders("resourcepacks", "assets"));
            roots.addAll(subfolders("mods", "assets"));
            packs.forEach(p -> roots.add(p.open().root().resolve("assets")));
            return roots;
        }), new EntityRenderDispatcher(renderers));
        minecraft.f_91074_ = holding(new LocalPlayer(new GameProfile(null, "Guest")));
        return minecraft;
    }

    /** Takes the packs of a source that a mod added. */
    void addPackSource(RepositorySource source) {
        source.loadPacks(packs::add);
    }

    /** A datapack load: runs each listener over every datapack's {@code data} folder. */
    void loadDatapacks(List<PreparableReloadListener> listeners) {
        ResourceManager data = new ResourceManager(() -> subfolders("datapacks", "data"));
        listeners.forEach(l -> l.onReload(data));
    }

    /** The server; on a client it is integrated, with the local "Owner" as its single-player owner. */
    static MinecraftServer startServer(boolean dedicated) {
        return new MinecraftServer(dedicated ? null : new GameProfile(null, "Owner"));
    }

    /** A remote player with BelroNex's channel joins, holding the stacks of world.json. */
    ServerPlayer join(MinecraftServer server) {
        ServerPlayer player = holding(new ServerPlayer(server, new GameProfile(null, "Guest"),
                new ServerGamePacketListenerImpl(new Connection(Set.of(SYNC_CHANNEL)))));
        server.getPlayerList().getPlayers().add(player);
        return player;
    }

    private <P extends Player> P holding(P player) {
        JsonArray held = array(world, "player");
        for (int i = 0; i < held.size(); i++) {
            player.m_150109_().f_35974_.set(i,
                    new ItemStack(BuiltInRegistries.ITEM.get(new ResourceLocation(held.get(i).getAsString()))));
        }
        return player;
    }

    /** The summary lines after the entity and weapon lines: generated files, added packs, reloads. */
    List<String> summaryTail(Minecraft minecraft) throws IOException {
        List<String> lines = new ArrayList<>();
        Path pack = dir.resolve("config/belronex/generated_resources");
        if (Files.isDirectory(pack)) {
            try (Stream<Path> files = Files.walk(pack)) {
                files.filter(Files::isRegularFile).map(f -> "file " + pack.relativize(f).toString().replace('\\', '/'))
                        .sorted().forEach(lines::add);
            }
        }
        packs.forEach(p -> lines.add("pack " + p.getId()));
        lines.add("reloads " + (minecraft == null ? 0 : minecraft.resourceReloads()));
        return lines;
    }

    static String idOf(EntityType<?> type) {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    static String idOf(Item item) {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(item));
    }

    /** Runs a host's {@code run(dir, dedicated, dev)} from the command line: {@code <game> [--server] [--dev]}. */
    static void main(String[] args, Host host) throws IOException {
        List<String> flags = List.of(args);
        Path game = flags.stream().filter(a -> !a.startsWith("--")).map(Path::of).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("usage: <game folder> [--server] [--dev]"));
        host.run(game, flags.contains("--server"), flags.contains("--dev")).forEach(System.out::println);
    }

    /** One loader's example host. */
    interface Host {
        List<String> run(Path game, boolean dedicated, boolean dev) throws IOException;
    }

    private List<Path> subfolders(String parent, String child) {
        try (Stream<Path> entries = Files.list(dir.resolve(parent))) {
            return entries.filter(Files::isDirectory).sorted().map(p -> p.resolve(child)).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private JsonObject section(String key) {
        return world.has(key) ? world.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }
}
