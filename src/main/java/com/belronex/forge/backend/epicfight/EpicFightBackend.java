package com.belronex.forge.backend.epicfight;

import com.belronex.core.backend.ApplyResult;
import com.belronex.core.backend.CompatBackend;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.WeaponMapping;
import com.belronex.core.util.NumericParams;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.data.reloader.ItemCapabilityReloadListener;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponTypeReloadListener;
import yesman.epicfight.world.capabilities.provider.EntityPatchProvider;
import yesman.epicfight.world.capabilities.provider.ItemCapabilityProvider;

/**
 * Binds mappings into Epic Fight's registries. Every EF call runs inside a catch of Throwable, so
 * a missing or changed Epic Fight turns into a failed ApplyResult rather than a crash.
 */
public final class EpicFightBackend implements CompatBackend {
    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    @Override
    public String id() {
        return "epicfight";
    }

    @Override
    public boolean isAvailable() {
        return EpicFightSupport.isEpicFightLoaded();
    }

    @Override
    public ApplyResult applyEntity(EntityMapping m) {
        // This is checked first, so the EF class and its Epic Fight references are never loaded
        // when the mod is absent.
        if (!isAvailable()) {
            return ApplyResult.failure("epicfight is not loaded");
        }
        try {
            return EF.applyEntity(m);
        } catch (Throwable t) {
            return ApplyResult.failure("EF entity wiring error for " + m.target() + ": " + t);
        }
    }

    @Override
    public ApplyResult applyWeapon(WeaponMapping m) {
        if (!isAvailable()) {
            return ApplyResult.failure("epicfight is not loaded");
        }
        try {
            return EF.applyWeapon(m);
        } catch (Throwable t) {
            return ApplyResult.failure("EF weapon wiring error for " + m.target() + ": " + t);
        }
    }

    /* ---------- Epic Fight wiring ---------- */

    /**
     * Direct calls against Epic Fight's registries.
     *
     * <p>Every method here references EF classes, so it is only called from inside a try/catch that
     * also catches Errors such as {@code NoClassDefFoundError}.
     */
    private static final class EF {
        /** Cached reflective handle to {@code Armatures.ENTITY_TYPE_ARMATURE_MAPPER}. */
        private static volatile Field armatureMapperField;

        /**
         * All validation (id, patch, armature, texture size, renderer) happens before the first
         * registry write. A rejected mapping leaves Epic Fight's registries untouched.
         */
        static ApplyResult applyEntity(EntityMapping m) {
            ResourceLocation targetId = ResourceLocation.m_135820_(m.target());
            // A null parse result is reported as an invalid id, not as an unknown entity.
            if (targetId == null) {
                return ApplyResult.failure("invalid entity id: " + m.target());
            }
            if (!ForgeRegistries.ENTITY_TYPES.containsKey(targetId)) {
                return ApplyResult.failure("unknown entity: " + m.target());
            }
            EntityType<?> targetType = ForgeRegistries.ENTITY_TYPES.getValue(targetId);
            String presetEntityId = resolvePresetEntityId(m.preset());
            if (presetEntityId == null) {
                return ApplyResult.failure("no EF entity patch found for preset '" + m.preset()
                        + "' (expected an EF-patched entity id like 'minecraft:zombie' or 'epicfight:<vanilla_name>')");
            }
            Function<Entity, Supplier<EntityPatch<?>>> provider = EntityPatchProvider.get(presetEntityId);
            if (provider == null) {
                return ApplyResult.failure("no EF entity patch registered for preset entity " + presetEntityId);
            }
            // A preset without an armature cannot be aliased; skip the entity entirely so it keeps
            // its vanilla model.
            EntityType<?> presetType = ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.m_135820_(presetEntityId));
            Object accessor;
            try {
                // An exception here means the map is unreadable or has changed shape. The mapping
                // is failed rather than registered without a verified armature.
                accessor = armatureMapper().get(presetType);
            } catch (Exception e) {
                return ApplyResult.failure("cannot validate EF armature map (skipping " + m.target()
                        + " entirely to avoid breaking entity summoning): " + e);
            }
            if (accessor == null) {
                return ApplyResult.failure("preset entity " + presetEntityId
                        + " has an EF patch but no armature; aliasing it would break summoning of " + m.target()
                        + " (see the preset selection guide in the README)");
            }

            // Client-only: the texture check and the renderer registration below touch client classes.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                // Both entities must use the same texture size; otherwise the model breaks.
                String textureProblem = EFClient.checkTextureCompatibility(targetType, presetType);
                if (textureProblem != null) {
                    return ApplyResult.failure(textureProblem);
                }
            } else {
                LOGGER.debug("BelroNex[EF] client-side texture check skipped for {} (dedicated server)", m.target());
            }

            // Register the preset's renderer for the target type before installing the patch.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                try {
                    EFClient.registerRenderer(targetType, presetEntityId);
                } catch (Throwable t) {
                    // Reject the mapping so the entity keeps its vanilla visuals.
                    return ApplyResult.failure("EF client renderer registration failed for " + m.target()
                            + " (nothing registered): " + t);
                }
            }
            // The unchecked cast is needed because the map is read reflectively as Map<?, ?>. The
            // armature is registered before the patch provider.
            @SuppressWarnings("unchecked")
            AssetAccessor<? extends Armature> typedAccessor = (AssetAccessor<? extends Armature>) accessor;
            Armatures.registerEntityTypeArmature(targetType, typedAccessor);
            EntityPatchProvider.putCustomEntityPatch(targetType, provider);
            LOGGER.debug("BelroNex[EF] entity aliased: {} -> {} (patch + armature{})",
                    m.target(), presetEntityId, FMLEnvironment.dist == Dist.CLIENT ? " + renderer" : "");
            return ApplyResult.success();
        }

        /**
         * The alias preset must be an Epic Fight entity-patch id. Accepts the preset itself or, for
         * 'epicfight:<name>', the matching 'minecraft:<name>'. Returns the id that has the patch, or
         * null if neither does.
         */
        private static String resolvePresetEntityId(String preset) {
            // Example: "epicfight:zombie" has no patch of its own, so "minecraft:zombie" is tried
            // and returned if patched. Any other namespace gets no fallback.
            if (hasPatch(preset)) return preset;
            if (preset.startsWith("epicfight:")) {
                String vanilla = "minecraft:" + preset.substring("epicfight:".length());
                if (hasPatch(vanilla)) return vanilla;
            }
            return null;
        }

        private static boolean hasPatch(String entityId) {
            // An exception from the lookup counts as no patch, so resolution falls through to the
            // next candidate.
            try {
                return EntityPatchProvider.get(entityId) != null;
            } catch (Exception e) {
                return false;
            }
        }

        /** The entity-type → armature map of {@code Armatures}, read reflectively. */
        @SuppressWarnings("unchecked")
        private static Map<?, ?> armatureMapper() throws Exception {
            // The cached handle is volatile. Two threads may both look the field up, but they
            // store the same Field, so the race is harmless.
            Field f = armatureMapperField;
            if (f == null) {
                f = Armatures.class.getDeclaredField("ENTITY_TYPE_ARMATURE_MAPPER");
                f.setAccessible(true);
                armatureMapperField = f;
            }
            // The field is static, so the receiver is null.
            return (Map<?, ?>) f.get(null);
        }

        static ApplyResult applyWeapon(WeaponMapping m) {
            ResourceLocation targetId = ResourceLocation.m_135820_(m.target());
            if (targetId == null) {
                return ApplyResult.failure("invalid item id: " + m.target());
            }
            if (!ForgeRegistries.ITEMS.containsKey(targetId)) {
                return ApplyResult.failure("unknown item: " + m.target());
            }
            Item item = ForgeRegistries.ITEMS.getValue(targetId);

            // Resolve the EF weapon type before binding, so an unknown preset never replaces the
            // item's existing capability.
            Function<Item, CapabilityItem.Builder> typeFn;
            try {
                // A malformed preset id is rejected without binding.
                typeFn = WeaponTypeReloadListener.get(m.preset());
            } catch (Exception e) {
                return ApplyResult.failure("invalid weapon preset id '" + m.preset() + "': " + e);
            }
            if (typeFn == null) {
                return ApplyResult.failure("unknown EF weapon type preset: " + m.preset()
                        + " (expected e.g. 'epicfight:greatsword'; datapack weapon types are also accepted)");
            }

            CapabilityItem capability;
            // With no params the preset builder is used directly. Otherwise EF's deserializer
            // parses the tag built by buildWeaponTag.
            if (m.params().isEmpty()) {
                // No overrides: build straight from the preset.
                capability = typeFn.apply(item).build();
            } else {
                // Overrides: EF's deserializer builds the capability from a partial tag naming the preset.
                capability = ItemCapabilityReloadListener.deserializeWeapon(item, buildWeaponTag(m));
            }
            // This is reached only after the preset resolved, so an unknown preset never replaces
            // an existing capability.
            ItemCapabilityProvider.put(item, capability);
            LOGGER.debug("BelroNex[EF] weapon capability bound: {} -> {}{}",
                    m.target(), m.preset(), m.params().isEmpty() ? "" : " with params " + m.params());
            return ApplyResult.success();
        }

        /** Param keys written into attributes.common as doubles, and the one written as an int. */
        private static final Set<String> DOUBLE_PARAMS = Set.of(
                "impact", "armor_negation", "damage_bonus", "speed_bonus");
        private static final String INT_PARAM = "max_strikes";

        /**
         * Build a partial capability NBT holding only the per-mapping attribute overrides and the
         * preset type. Params that fail numeric validation are skipped with a warning.
         */
        private static CompoundTag buildWeaponTag(WeaponMapping m) {
            // Example: params {impact: 2.5, max_strikes: 3, foo: 1} with preset
            // epicfight:greatsword give {type: "epicfight:greatsword", attributes: {common:
            // {impact: 2.5, max_strikes: 3}}}, and "foo" is warned about.
            CompoundTag common = new CompoundTag();
            for (String key : m.params().keySet()) {
                try {
                    if (DOUBLE_PARAMS.contains(key)) {
                        Double v = NumericParams.getDouble(m.params(), key);
                        // A null value skips the key silently, while an IllegalArgumentException
                        // skips it with a warning.
                        if (v != null) common.m_128347_(key, v);
                    } else if (INT_PARAM.equals(key)) {
                        Integer v = NumericParams.getInt(m.params(), key);
                        if (v != null) common.m_128405_(key, v);
                    } else {
                        LOGGER.warn("BelroNex[EF] weapon mapping {}: unknown param '{}' ignored "
                                + "(supported: impact, armor_negation, max_strikes, damage_bonus, speed_bonus)",
                                m.target(), key);
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("BelroNex[EF] weapon mapping {}: {} — param ignored", m.target(), e.getMessage());
                }
            }
            CompoundTag root = new CompoundTag();
            root.m_128359_("type", m.preset());
            // The attributes entry is attached only when at least one param survived. If none did,
            // the tag carries only the type.
            if (!common.m_128456_()) {
                CompoundTag attributes = new CompoundTag();
                attributes.m_128365_("common", common);
                root.m_128365_("attributes", attributes);
            }
            return root;
        }
    }

    /**
     * Client-only helpers, kept in their own class so client classes are only loaded when these
     * methods run on the client.
     */
    private static final class EFClient {
        /** Registers the preset's EF renderer for the target entity type. */
        static void registerRenderer(EntityType<?> targetType, String presetEntityId) {
            ClientEngine.getInstance().renderEngine
                    .registerCustomEntityRenderer(targetType, presetEntityId, new CompoundTag());
        }

        /**
         * Returns a rejection reason if the target and preset textures differ in size, or null if they
         * match or cannot be compared.
         */
        static String checkTextureCompatibility(EntityType<?> targetType, EntityType<?> presetType) {
            // Only a known, differing size rejects. A missing renderer, texture or image, or any
            // error, lets the mapping through.
            try {
                Map<?, ?> renderers = renderersMap(Minecraft.m_91087_().m_91290_());
                if (renderers == null) {
                    LOGGER.debug("BelroNex[EF] texture check skipped: renderers map not accessible");
                    return null;
                }
                ResourceLocation targetTex = textureOf(renderers.get(targetType));
                ResourceLocation presetTex = textureOf(renderers.get(presetType));
                if (targetTex == null || presetTex == null) return null; // can't tell → assume OK
                int[] t = imageSize(targetTex), p = imageSize(presetTex);
                if (t == null || p == null) return null; // can't tell → assume OK
                if (t[0] == p[0] && t[1] == p[1]) return null;
                // Example: a 64x64 target against a 64x32 preset is rejected.
                return "texture size mismatch " + t[0] + "x" + t[1] + " (target) vs " + p[0] + "x" + p[1]
                        + " (preset) — model would break, mapping skipped (see the preset selection guide in the README)";
            } catch (Throwable th) {
                LOGGER.debug("BelroNex[EF] texture check skipped: {}", th.toString());
                return null;
            }
        }

        /** Texture of a renderer via a null-entity lookup, or null. */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private static ResourceLocation textureOf(Object renderer) {
            if (!(renderer instanceof EntityRenderer r)) return null;
            // Renderers that need a real entity throw on null, which counts as an unknown texture.
            try { return r.m_5478_(null); } catch (Throwable t) { return null; }
        }

        /** {width,height} of a texture, or null if unreadable. */
        private static int[] imageSize(ResourceLocation tex) {
            // Try-with-resources closes both the stream and the image, even when reading fails.
            try (InputStream is = Minecraft.m_91087_().m_91098_().m_215595_(tex);
                 NativeImage img = NativeImage.m_85058_(is)) {
                return new int[]{img.m_84982_(), img.m_85084_()};
            } catch (Throwable t) {
                return null;
            }
        }

        /** EntityRenderDispatcher.renderers, looked up by mapped or SRG field name. */
        private static Map<?, ?> renderersMap(EntityRenderDispatcher dispatcher) {
            // The names are tried in order and the first readable field wins. Null means neither
            // was found.
            for (String name : new String[]{"renderers", "f_114362_"}) {
                try {
                    Field f = EntityRenderDispatcher.class.getDeclaredField(name);
                    f.setAccessible(true);
                    return (Map<?, ?>) f.get(dispatcher);
                } catch (Throwable ignored) {
                    // try next name
                }
            }
            return null;
        }
    }
}
