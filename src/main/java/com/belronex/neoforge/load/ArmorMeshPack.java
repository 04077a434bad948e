/*
 * Rebuilds generated armor mesh JSON files under `TrailSkinPack`'s assets folder. It first deletes
 * every namespace's old `animmodels/armor` subtree. Then, for each armor mapping with a concrete
 * `namespace:path` target, it finds the item's equipment slot and an Epic Fight mesh name. It
 * takes the texture size from the mapping or by reading the item's texture, and only for a size
 * other than the reference size does it transform the source mesh and write it out. Source meshes
 * are read once per mesh name through a cache, first from the client resource manager and then
 * from the epicfight mod file. Each mapping ends as written, skipped or failed, and errors are
 * logged rather than thrown. `Client` holds the calls into Minecraft client classes.
 */
package com.belronex.neoforge.load;

import com.belronex.core.armor.ArmorMeshTransformer;
import com.belronex.core.model.ArmorMapping;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArmorMeshPack {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");
    private ArmorMeshPack() {}

    private static final String MESH_HELMET     = "helmet";
    private static final String MESH_CHESTPLATE = "chestplate";
    private static final String MESH_LEGGINS    = "leggins";
    private static final String MESH_BOOTS      = "boots";

    public static void regenerate(Collection<ArmorMapping> concreteArmors) {
        try {
            TrailSkinPack.ensureSkeleton();
            final Path assets = TrailSkinPack.root().resolve("assets");
            // Old output is deleted before the empty check, so passing null or an empty collection
            // still clears meshes from an earlier run.
            PackFiles.deleteOwnedSubtrees(assets, "animmodels/armor");
            if (concreteArmors == null || concreteArmors.isEmpty()) return;

            // Also caches null for a mesh that could not be read, so a missing source is not
            // looked up again for each armor.
            final Map<String, String> meshCache = new HashMap<>();

            // Shared flag so the missing-source warning is logged only once per run
            final boolean[] warnedNoSource = { false };

            int written = 0, skipped = 0, failed = 0;
            for (ArmorMapping m : concreteArmors) {
                final String target = m.target();
                // Wildcard targets are passed over without being counted as skipped.
                if (target == null || target.indexOf('*') >= 0) continue;
                final int sep = target.indexOf(':');
                // Requires a non-empty namespace and path: "mod:" and ":helm" are passed over, and
                // `sep` is then safe to use for the split below.
                if (sep <= 0 || sep == target.length() - 1) continue;

                Outcome outcome;
                try {
                    outcome = generateOne(m, target, assets, meshCache, warnedNoSource);
                } catch (Throwable t) {
                    outcome = Outcome.FAILED;
                    LOGGER.warn("BelroNex armor mesh generation failed for {}: {}", target, t.toString());
                }
                switch (outcome) {
                    case WRITTEN -> written++;
                    case FAILED  -> failed++;
                    default      -> skipped++;
                }
            }

            LOGGER.info("BelroNex armor meshes regenerated: {} mesh(es) written, {} skipped, {} failed",
                    written, skipped, failed);
        } catch (Throwable t) {
            LOGGER.warn("BelroNex armor mesh regeneration failed (battle-mode armor may render with the generic mesh)", t);
        }
    }

    private enum Outcome { WRITTEN, SKIPPED, FAILED }

    private static Outcome generateOne(ArmorMapping m, String target, Path assets,
                                       Map<String, String> meshCache, boolean[] warnedNoSource) {

        // Array layout is [mesh name, inner-layer flag, item object], or null when the target is
        // not a usable armor piece.
        final Object[] meshLayerAndItem = Client.resolveArmor(target);
        if (meshLayerAndItem == null) return Outcome.SKIPPED;

        final String meshName = (String) meshLayerAndItem[0];
        final boolean innerLayer = (Boolean) meshLayerAndItem[1];

        // When both sizes are set in the mapping no texture is read. With only one set, the other
        // comes from the texture: width 128 given and a measured 64x32 texture give 128x32. If
        // measuring fails the mapping is skipped even when one size was given.
        int width, height;
        final Integer ow = m.textureWidth();
        final Integer oh = m.textureHeight();
        if (ow != null && oh != null) {
            width = ow;
            height = oh;
        } else {
            final int[] measured = Client.measureArmorTexture(meshLayerAndItem[2], innerLayer);
            if (measured == null) return Outcome.SKIPPED;
            width  = (ow != null) ? ow : measured[0];
            height = (oh != null) ? oh : measured[1];
        }
        if (width <= 0 || height <= 0) return Outcome.SKIPPED;

        // Standard 64x32 armor textures need no generated mesh
        if (width == ArmorMeshTransformer.REFERENCE_TEXTURE_WIDTH
                && height == ArmorMeshTransformer.REFERENCE_TEXTURE_HEIGHT) return Outcome.SKIPPED;

        final String source = sourceMesh(meshName, meshCache);
        if (source == null) {
            if (!warnedNoSource[0]) {
                warnedNoSource[0] = true;
                LOGGER.warn("BelroNex could not read Epic Fight's armor meshes from the installed epicfight mod; "
                        + "armor mesh generation skipped entirely");
            }
            return Outcome.SKIPPED;
        }

        final ArmorMeshTransformer.Result result = ArmorMeshTransformer.transform(source, width, height);
        // A transformer skip counts as skipped; any other non-success counts as failed and its
        // reason is logged.
        if (result.isSkip()) return Outcome.SKIPPED;
        if (!result.isSuccess()) {
            LOGGER.warn("BelroNex armor mesh not generated for {} ({}x{}): {}", target, width, height, result.reason());
            return Outcome.FAILED;
        }

        final int colon = target.indexOf(':');
        final String ns = target.substring(0, colon);
        final String path = target.substring(colon + 1);
        // For example, "mymod:iron_helm" is written to
        // assets/mymod/animmodels/armor/iron_helm.json.
        final Path file = assets.resolve(ns).resolve("animmodels").resolve("armor").resolve(path + ".json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, result.json(), StandardCharsets.UTF_8);
            LOGGER.debug("BelroNex armor mesh written for {} ({}x{}, {})", target, width, height, meshName);
            return Outcome.WRITTEN;
        } catch (IOException e) {
            LOGGER.warn("BelroNex could not write armor mesh for {}: {}", target, e.getMessage());
            return Outcome.FAILED;
        }
    }

    private static String sourceMesh(String meshName, Map<String, String> cache) {
        // Uses `containsKey` rather than a null check on `get`, so a cached null is a hit and not
        // a reload.
        if (cache.containsKey(meshName)) return cache.get(meshName);
        String json = Client.readEfMeshFromResources(meshName);
        if (json == null) json = readEfMeshFromModFile(meshName);
        cache.put(meshName, json);
        return json;
    }

    /**
     * Reads the mesh straight from the installed epicfight mod file via NeoForge's mod list; any
     * error is logged at debug level and gives null.
     */
    private static String readEfMeshFromModFile(String meshName) {
        try {
            final net.neoforged.neoforgespi.language.IModFileInfo info =
                    net.neoforged.fml.ModList.get().getModFileById("epicfight");
            if (info == null || info.getFile() == null) return null;
            final Path p = info.getFile().findResource(
                    "assets/epicfight/animmodels/armor/" + meshName + ".json");
            if (p == null || !Files.exists(p)) return null;
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            LOGGER.debug("BelroNex could not read EF mesh '{}' from the mod file: {}", meshName, t.toString());
            return null;
        }
    }

    static final class PackFiles {
        private PackFiles() {}

        /**
         * For each namespace folder, deletes `<ns>/<relative>`, then removes the parent folders
         * that became empty, up to and including `assets`. For example, when `assets/mymod` only
         * held generated armor meshes, the whole `mymod` folder goes. Namespaces that hold other
         * files are left alone.
         */
        static void deleteOwnedSubtrees(Path assets, String relative) {
            if (!Files.isDirectory(assets)) return;
            try (java.util.stream.Stream<Path> namespaces = Files.list(assets)) {
                for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                    Path owned = ns;
                    for (String part : relative.split("/")) owned = owned.resolve(part);
                    deleteRecursively(owned);
                    pruneEmptyUpTo(owned.getParent(), assets);
                    pruneEmptyUpTo(ns, assets);
                }
            } catch (IOException e) {
                ArmorMeshPack.LOGGER.debug("BelroNex could not clean '{}' under {}: {}", relative, assets, e.getMessage());
            }
            deleteIfEmpty(assets);
        }

        static void deleteRecursively(Path dir) {
            if (!Files.exists(dir)) return;
            try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
                // Reverse path order puts every child before its parent, so folders are already
                // empty when deleted. A file that cannot be deleted leaves its ancestors in place.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try { Files.delete(p); } catch (IOException ignored) {}
                });
            } catch (IOException ignored) {}
        }

        /**
         * Walks upward and stops at the first folder that is not empty or cannot be deleted, or
         * after deleting `stopAt`. The `startsWith` check keeps it from leaving `stopAt`.
         */
        static void pruneEmptyUpTo(Path start, Path stopAt) {
            Path cur = start;
            while (cur != null && cur.startsWith(stopAt)) {
                if (!deleteIfEmpty(cur)) return;
                if (cur.equals(stopAt)) return;
                cur = cur.getParent();
            }
        }

        /**
         * True only when this call actually deleted the folder; a non-folder, a non-empty folder
         * or an IO error all give false.
         */
        static boolean deleteIfEmpty(Path dir) {
            if (!Files.isDirectory(dir)) return false;
            try (java.util.stream.Stream<Path> children = Files.list(dir)) {
                if (children.findAny().isPresent()) return false;
            } catch (IOException e) {
                return false;
            }
            try { Files.delete(dir); return true; }
            catch (IOException e) { return false; }
        }
    }

    /**
     * Every method catches `Throwable` and returns null, so a missing class or an unready client
     * turns into a skip rather than an error.
     */
    private static final class Client {

        static Object[] resolveArmor(String target) {
            try {
                final net.minecraft.resources.ResourceLocation rl =
                        net.minecraft.resources.ResourceLocation.tryParse(target);
                // The `containsKey` check keeps unknown ids from being looked up in the item
                // registry at all.
                if (rl == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl)) return null;
                final net.minecraft.world.item.Item item =
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
                if (item == null) return null;
                net.minecraft.world.entity.EquipmentSlot slot = null;
                // Armor items give their slot directly; other items are asked through `Equipable`,
                // and an error there counts as not armor.
                if (item instanceof net.minecraft.world.item.ArmorItem ai) {
                    slot = ai.getEquipmentSlot();
                } else {
                    try {
                        net.minecraft.world.item.Equipable eq =
                                net.minecraft.world.item.Equipable.get(new net.minecraft.world.item.ItemStack(item));
                        if (eq != null) slot = eq.getEquipmentSlot();
                    } catch (Throwable ignored) { return null; }
                }
                if (slot == null) return null;
                // Only the four body slots map to meshes; hand or other slots return null.
                final String mesh = switch (slot) {
                    case HEAD  -> MESH_HELMET;
                    case CHEST -> MESH_CHESTPLATE;
                    case LEGS  -> MESH_LEGGINS;
                    case FEET  -> MESH_BOOTS;
                    default    -> null;
                };
                if (mesh == null) return null;
                // Only leggings use the inner armor layer, which is also the texture layer
                // measured below.
                final boolean inner = (slot == net.minecraft.world.entity.EquipmentSlot.LEGS);
                return new Object[] { mesh, inner, item };
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Only works on `ArmorItem` and only looks at the first material layer. It first asks the
         * item for its texture with a null entity, then falls back to the layer's own texture. It
         * returns {width, height} read from the image. Equipable items that are not `ArmorItem`s
         * are thus skipped unless their mapping sets both sizes.
         */
        static int[] measureArmorTexture(Object itemObj, boolean inner) {
            try {
                if (!(itemObj instanceof net.minecraft.world.item.ArmorItem item)) return null;
                final List<net.minecraft.world.item.ArmorMaterial.Layer> layers =
                        item.getMaterial().value().layers();
                if (layers == null || layers.isEmpty()) return null;
                final net.minecraft.world.item.ArmorMaterial.Layer layer = layers.get(0);
                net.minecraft.resources.ResourceLocation tex = null;
                try {
                    tex = item.getArmorTexture(new net.minecraft.world.item.ItemStack(item), null,
                            item.getEquipmentSlot(), layer, inner);
                } catch (Throwable ignored) { tex = null; }
                if (tex == null) tex = layer.texture(inner);
                if (tex == null) return null;
                try (InputStream is = net.minecraft.client.Minecraft.getInstance().getResourceManager().open(tex);
                     com.mojang.blaze3d.platform.NativeImage img =
                             com.mojang.blaze3d.platform.NativeImage.read(is)) {
                    return new int[] { img.getWidth(), img.getHeight() };
                }
            } catch (Throwable t) {
                return null;
            }
        }

        static String readEfMeshFromResources(String meshName) {
            try {
                final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // Guards against the client instance or its resource manager not being ready yet.
                if (mc == null || mc.getResourceManager() == null) return null;
                final net.minecraft.resources.ResourceLocation id =
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "epicfight", "animmodels/armor/" + meshName + ".json");
                java.util.Optional<net.minecraft.server.packs.resources.Resource> res =
                        mc.getResourceManager().getResource(id);
                if (res.isEmpty()) return null;
                try (InputStream is = res.get().open()) {
                    return new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Throwable t) {
                return null;
            }
        }
    }
}
