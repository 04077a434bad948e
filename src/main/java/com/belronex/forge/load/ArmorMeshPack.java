/*
 * Rebuilds generated armor mesh JSON files under the pack root that TrailSkinPack provides. It
 * first wipes its own subtree, then goes through each concrete armor mapping. For each one it
 * resolves the registry item and maps the item's slot to a mesh name. It then finds the texture
 * size, from the mapping's overrides or from the real texture. When that size differs from
 * ArmorMeshTransformer's reference size, it transforms Epic Fight's source mesh and writes the
 * result. Source meshes are read at most once per mesh name in each call. Every failure is counted
 * or logged, and regenerate never lets an exception escape.
 */
package com.belronex.forge.load;

import com.belronex.core.armor.ArmorMeshTransformer;
import com.belronex.core.model.ArmorMapping;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArmorMeshPack {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    private static final String EPICFIGHT_MODID = "epicfight";

    /**
     * Names both the subtree that is deleted and written here and the path of the source meshes
     * inside Epic Fight's assets.
     */
    private static final String OWNED_SUBPATH = "animmodels/armor";

    private ArmorMeshPack() {
    }

    /**
     * The whole body sits in a Throwable catch, so any failure is only logged as a warning.
     */
    public static void regenerate(Collection<ArmorMapping> concreteArmors) {
        try {
            TrailSkinPack.ensureSkeleton();
            Path assets = TrailSkinPack.root().resolve("assets");

            // Deleting happens before the empty check, so a null or empty collection still removes
            // meshes left by a previous run.
            TrailSkinPack.deleteGeneratedSubtrees(assets, OWNED_SUBPATH);
            TrailSkinPack.pruneEmptyDirs(assets);

            if (concreteArmors == null || concreteArmors.isEmpty()) {
                LOGGER.info("BelroNex armor mesh pack regenerated: 0 mesh(es) written, 0 skipped, 0 failed");
                return;
            }

            // Keyed by mesh name; Optional.empty records a failed read so that it is not retried
            // for every armor of the same slot.
            Map<String, Optional<String>> meshCache = new HashMap<>();

            // Makes sure the missing-source warning is logged at most once per call.
            boolean warnedMissingSource = false;

            int written = 0;
            int skipped = 0;
            int failed = 0;

            for (ArmorMapping m : concreteArmors) {
                if (m == null) {
                    continue;
                }

                String target = m.target();

                // Wildcard targets are passed over without being counted as skipped.
                if (target.indexOf('*') >= 0) {
                    continue;
                }
                // The target needs a non-empty namespace and path. "x", ":x" and "mod:" are all
                // counted as skipped.
                int colon = target.indexOf(':');
                if (colon <= 0 || colon == target.length() - 1) {
                    skipped++;
                    continue;
                }
                String ns = target.substring(0, colon);
                String path = target.substring(colon + 1);
                ResourceLocation itemId;
                // A failure while building the ResourceLocation counts as skipped, not as failed.
                try {
                    itemId = new ResourceLocation(ns, path);
                } catch (Throwable t) {
                    skipped++;
                    continue;
                }

                Item item = ForgeRegistries.ITEMS.getValue(itemId);
                // A null lookup or Items.f_41852_ means no usable item, so it counts as skipped.
                if (item == null || item == Items.f_41852_) {
                    skipped++;
                    continue;
                }
                // Items that are not armor are passed over without being counted.
                if (!(item instanceof ArmorItem armor)) {
                    continue;
                }

                String meshName = meshNameFor(armor.m_40402_());
                if (meshName == null) {
                    skipped++;
                    continue;
                }

                Integer overrideW = m.textureWidth();
                Integer overrideH = m.textureHeight();
                int width;
                int height;
                // The texture is read only when an override is missing. If just one is set, the
                // other comes from the texture: an override width of 128 with a 64x32 texture
                // gives 128x32.
                if (overrideW != null && overrideH != null) {

                    width = overrideW;
                    height = overrideH;
                } else {

                    ResourceLocation tex = Client.armorTexture(armor);
                    int[] size = tex == null ? null : Client.imageSize(tex);
                    if (size == null) {
                        skipped++;
                        continue;
                    }
                    width = overrideW != null ? overrideW : size[0];
                    height = overrideH != null ? overrideH : size[1];
                }

                // A mesh at the reference size needs no transform, so no file is written.
                if (width == ArmorMeshTransformer.REFERENCE_TEXTURE_WIDTH
                        && height == ArmorMeshTransformer.REFERENCE_TEXTURE_HEIGHT) {
                    skipped++;
                    continue;
                }

                String source = sourceMesh(meshName, meshCache);
                if (source == null) {
                    if (!warnedMissingSource) {
                        warnedMissingSource = true;
                        LOGGER.warn("BelroNex armor meshes skipped: Epic Fight source mesh unavailable "
                                + "(could not read assets/{}/animmodels/armor/*.json from the installed Epic Fight)",
                                EPICFIGHT_MODID);
                    }
                    skipped++;
                    continue;
                }

                // The Result has three outcomes: skip, success, or failure with a reason that is
                // logged.
                ArmorMeshTransformer.Result result = ArmorMeshTransformer.transform(source, width, height);
                if (result.isSkip()) {
                    skipped++;
                    continue;
                }
                if (!result.isSuccess()) {

                    LOGGER.warn("BelroNex could not build an armor mesh for {}: {}", target, result.reason());
                    failed++;
                    continue;
                }

                // The file path mirrors the item id: "mymod:steel_helm" is written to
                // assets/mymod/animmodels/armor/steel_helm.json.
                Path file = assets.resolve(ns).resolve(OWNED_SUBPATH).resolve(path + ".json");
                try {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, result.json(), StandardCharsets.UTF_8);
                    written++;
                } catch (IOException e) {
                    LOGGER.warn("BelroNex could not write armor mesh for {}: {}", target, e.getMessage());
                    failed++;
                }
            }

            LOGGER.info("BelroNex armor mesh pack regenerated: {} mesh(es) written, {} skipped, {} failed",
                    written, skipped, failed);
        } catch (Throwable t) {
            LOGGER.warn("BelroNex armor mesh regeneration failed "
                    + "(armor keeps Epic Fight's generic mesh)", t);
        }
    }

    /**
     * The returned names must match the file names read in readSourceMesh; any slot not listed
     * gives null, and the caller counts that as skipped.
     */
    private static String meshNameFor(EquipmentSlot slot) {
        if (slot == null) {
            return null;
        }
        return switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggins";
            case FEET -> "boots";
            default -> null;
        };
    }

    /**
     * A null from get means no read has been tried yet; a stored Optional.empty means a read was
     * tried and found nothing.
     */
    private static String sourceMesh(String meshName, Map<String, Optional<String>> cache) {
        Optional<String> cached = cache.get(meshName);
        if (cached != null) {
            return cached.orElse(null);
        }
        String json = readSourceMesh(meshName);
        cache.put(meshName, Optional.ofNullable(json));
        return json;
    }

    /**
     * It tries Client.readResource first. If that yields nothing and Epic Fight is loaded, it
     * reads the file straight from Epic Fight's mod file. A failure in that second route is logged
     * at debug level and gives null.
     */
    private static String readSourceMesh(String meshName) {
        String assetPath = OWNED_SUBPATH + "/" + meshName + ".json";

        String viaResources = Client.readResource(EPICFIGHT_MODID, assetPath);
        if (viaResources != null) {
            return viaResources;
        }
        try {
            if (!ModList.get().isLoaded(EPICFIGHT_MODID)) {
                return null;
            }
            IModFileInfo info = ModList.get().getModFileById(EPICFIGHT_MODID);
            if (info == null || info.getFile() == null) {
                return null;
            }
            Path p = info.getFile().findResource("assets/" + EPICFIGHT_MODID + "/" + assetPath);
            if (p == null || !Files.isRegularFile(p)) {
                return null;
            }
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            LOGGER.debug("BelroNex could not read the Epic Fight mesh {} from its mod file: {}",
                    meshName, t.toString());
            return null;
        }
    }

    /**
     * Groups the calls into Minecraft client classes; each method catches Throwable and returns
     * null.
     */
    private static final class Client {

        static String readResource(String namespace, String assetPath) {
            try {
                Optional<Resource> res = Minecraft.m_91087_().m_91098_()
                        .m_213713_(new ResourceLocation(namespace, assetPath));
                if (res.isEmpty()) {
                    return null;
                }
                try (InputStream in = res.get().m_215507_()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Builds "<domain>:textures/models/armor/<name>_layer_<n>.png", using layer 2 for LEGS and
         * 1 otherwise, with "minecraft" as the domain when the name has no colon. A name of
         * "mymod:steel" on the chest slot gives "mymod:textures/models/armor/steel_layer_1.png".
         */
        static ResourceLocation armorTexture(ArmorItem item) {
            try {
                ItemStack stack = new ItemStack(item);
                EquipmentSlot slot = item.m_40402_();

                String texture = item.m_40401_().m_6082_();
                String domain = "minecraft";
                int idx = texture.indexOf(':');
                if (idx != -1) {
                    domain = texture.substring(0, idx);
                    texture = texture.substring(idx + 1);
                }
                String builtPath = String.format(Locale.ROOT, "%s:textures/models/armor/%s_layer_%d.png",
                        domain, texture, slot == EquipmentSlot.LEGS ? 2 : 1);
                String hooked;
                try {
                    // Forge's hook may replace the path; if it throws or returns null, the built
                    // path is used.
                    hooked = ForgeHooksClient.getArmorTexture(null, stack, builtPath, slot, null);
                } catch (Throwable t) {

                    hooked = builtPath;
                }
                return new ResourceLocation(hooked != null ? hooked : builtPath);
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Both streams are closed by try-with-resources; regenerate reads element 0 as the width
         * and element 1 as the height.
         */
        static int[] imageSize(ResourceLocation tex) {
            try {
                try (InputStream is = Minecraft.m_91087_().m_91098_().m_215595_(tex);
                     NativeImage img = NativeImage.m_85058_(is)) {
                    return new int[]{img.m_84982_(), img.m_85084_()};
                }
            } catch (Throwable t) {
                return null;
            }
        }
    }
}
