/*
 * Applies entity and weapon mappings to Epic Fight. An entity mapping makes a target entity type
 * reuse a preset entity's patch factory and armature, and on the client its renderer, but only
 * after a chain of checks that stops at the first problem and returns an ApplyResult with the
 * reason. A weapon mapping looks up an Epic Fight weapon type and binds a capability to the item,
 * built directly or from an NBT tag carrying numeric params. The public methods check that Epic
 * Fight is loaded and turn anything thrown into a failure result. Client-only work sits in its own
 * nested class, which is entered only when the dist is the client.
 */
package com.belronex.neoforge.backend.epicfight;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.data.reloader.ItemCapabilityReloadListener;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponTypeReloadListener;
import yesman.epicfight.world.capabilities.provider.CommonEntityPatchProvider;
import yesman.epicfight.world.capabilities.provider.CommonItemCapabilityProvider;

/**
 * Wires entity mappings to Epic Fight so the target reuses the preset's EF
 * entity patch, armature and (on the client) renderer.
 *
 * <p>{@code applyEntity} binds the entity patch via
 * {@link CommonEntityPatchProvider#putCustomEntityPatch} and registers the
 * armature via {@link Armatures#registerEntityTypeArmature}. Weapons are bound
 * to an EF weapon type, optionally with numeric params.
 */
public final class EpicFightBackend implements CompatBackend {

    /**
     * Same logger name as the mod's main class, so backend messages share its log category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    @Override
    public String id() {
        return "epicfight";
    }

    @Override
    public boolean isAvailable() {
        // Asked again on every apply call rather than cached.
        return ModList.get().isLoaded(EpicFightSupport.EPICFIGHT_MODID);
    }

    @Override
    public ApplyResult applyEntity(final EntityMapping m) {
        if (!isAvailable()) {
            return ApplyResult.failure("epicfight is not loaded");
        }
        try {
            // Catching Throwable rather than Exception also turns linkage errors from Epic Fight
            // calls into a failure result for this one mapping.
            return EF.applyEntity(m);
        } catch (Throwable t) {
            return ApplyResult.failure("EF entity wiring error for " + m.target() + ": " + t);
        }
    }

    @Override
    public ApplyResult applyWeapon(final WeaponMapping m) {
        if (!isAvailable()) {
            return ApplyResult.failure("epicfight is not loaded");
        }
        try {
            // Same guard and catch-all as applyEntity, with a weapon-specific message.
            return EF.applyWeapon(m);
        } catch (Throwable t) {
            return ApplyResult.failure("EF weapon wiring error for " + m.target() + ": " + t);
        }
    }

    /** Holds the Epic Fight references used for wiring. */
    private static final class EF {

        /** Cached reflective handle to {@code Armatures.ENTITY_TYPE_ARMATURE_MAPPER}. */
        private static volatile Field armatureMapperField;

        /**
         * Every check (id syntax, registry membership, preset patch, patch factory, armature, and
         * client texture size) runs before anything is registered. A rejected mapping therefore
         * leaves Epic Fight's patch and armature tables unchanged.
         */
        static ApplyResult applyEntity(final EntityMapping m) {
            final ResourceLocation targetId = ResourceLocation.tryParse(m.target());
            if (targetId == null) {
                return ApplyResult.failure("invalid entity id: " + m.target());
            }
            // ENTITY_TYPE is a defaulted registry, so get on an unknown id would quietly return
            // its default entry. The explicit containsKey check turns that case into a failure
            // instead.
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(targetId)) {
                return ApplyResult.failure("unknown entity: " + m.target());
            }

            // The preset must have both an EF entity patch and an armature;
            // otherwise the mapping is skipped.
            final EntityType<?> targetType = BuiltInRegistries.ENTITY_TYPE.get(targetId);
            // For example, the preset epicfight:zombie with no patch under that exact id resolves
            // to minecraft:zombie, provided that id has a patch.
            final String presetEntityId = resolvePresetEntityId(m.preset());
            if (presetEntityId == null) {
                return ApplyResult.failure("no EF entity patch found for preset '" + m.preset()
                        + "' (expected an EF-patched entity id like 'minecraft:zombie' or 'epicfight:<vanilla_name>')");
            }
            final Function<Entity, EntityPatch<?>> patchFactory =
                    CommonEntityPatchProvider.INSTANCE.get(presetEntityId);
            if (patchFactory == null) {
                return ApplyResult.failure("no EF entity patch registered for preset entity " + presetEntityId);
            }
            // This preset type is the key for both the armature-map lookup and the renderer lookup
            // in the texture check.
            final EntityType<?> presetType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(presetEntityId));
            final Object accessor;
            try {
                // The map is keyed by entity type. A missing entry yields null, which is rejected
                // just below.
                accessor = armatureMapper().get(presetType);
            } catch (Exception e) {
                // Armature map can't be read: skip this mapping entirely.
                return ApplyResult.failure("cannot validate EF armature map (skipping " + m.target()
                        + " entirely to avoid breaking entity summoning): " + e);
            }
            if (accessor == null) {
                return ApplyResult.failure("preset entity " + presetEntityId
                        + " has an EF patch but no armature; aliasing it would break summoning of "
                        + m.target() + " (see the preset selection guide in the README)");
            }
            // Client only: refuse pairs whose renderer textures differ in size.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                // Null means the sizes match or could not be measured, so only a proven size
                // mismatch blocks the mapping.
                final String textureProblem = EFClient.checkTextureCompatibility(targetType, presetType);
                if (textureProblem != null) {
                    return ApplyResult.failure(textureProblem);
                }
            } else {
                LOGGER.debug("BelroNex[EF] client-side texture check skipped for {} (dedicated server)", m.target());
            }

            // Client-side renderer assignment, after the texture check.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                try {
                    // Runs before the armature and patch registrations below, so a throw here
                    // returns before those are touched.
                    EFClient.registerRenderer(targetType, presetEntityId);
                } catch (Throwable t) {
                    // Bail out before the armature and patch are registered.
                    return ApplyResult.failure("EF client renderer registration failed for " + m.target()
                            + " (nothing registered): " + t);
                }
            }

            // Armature layer — already validated non-null above.
            @SuppressWarnings("unchecked")
            final AssetAccessor<? extends Armature> acc = (AssetAccessor<? extends Armature>) accessor;
            // The cast assumes the map values are armature accessors. The armature is registered
            // before the patch factory is bound to the target type.
            Armatures.registerEntityTypeArmature(targetType, acc);
            CommonEntityPatchProvider.INSTANCE.putCustomEntityPatch(targetType, patchFactory);
            LOGGER.debug("BelroNex[EF] entity aliased: {} -> {} (patch + armature{})",
                    m.target(), presetEntityId, FMLEnvironment.dist == Dist.CLIENT ? " + renderer" : "");
            return ApplyResult.success();
        }

        /**
         * Resolves the EF entity id whose patch should be bound for a preset. Accepts
         * a patched entity id directly, or {@code epicfight:<name>} mapped to
         * {@code minecraft:<name>}.
         */
        private static String resolvePresetEntityId(final String preset) {
            // A preset that is itself a patched entity id is used unchanged.
            if (hasPatch(preset)) {
                return preset;
            }
            if (preset.startsWith("epicfight:")) {
                // Only the namespace is swapped and the path kept: epicfight:skeleton becomes
                // minecraft:skeleton.
                final String vanilla = "minecraft:" + preset.substring("epicfight:".length());
                if (hasPatch(vanilla)) {
                    return vanilla;
                }
            }
            return null;
        }

        private static boolean hasPatch(final String entityId) {
            try {
                // Any exception from the lookup counts as "no patch", so resolution falls through
                // to the next candidate or to null.
                return CommonEntityPatchProvider.INSTANCE.get(entityId) != null;
            } catch (Exception e) {
                return false;
            }
        }

        /** Reflective access to EF's armature map (field resolved lazily once). */
        private static Map<?, ?> armatureMapper() throws Exception {
            // The field is resolved on first use and cached in the volatile armatureMapperField.
            // Racing threads may each look it up, but each stores an equivalent handle. The get
            // call passes null because the field is static. Reflection exceptions propagate to
            // applyEntity, which turns them into a failure.
            Field f = armatureMapperField;
            if (f == null) {
                f = Armatures.class.getDeclaredField("ENTITY_TYPE_ARMATURE_MAPPER");
                f.setAccessible(true);
                armatureMapperField = f;
            }
            return (Map<?, ?>) f.get(null);
        }

        /**
         * ITEM is also a defaulted registry, so containsKey is checked before get, just as for
         * entity types.
         */
        static ApplyResult applyWeapon(final WeaponMapping m) {
            final ResourceLocation targetId = ResourceLocation.tryParse(m.target());
            if (targetId == null) {
                return ApplyResult.failure("invalid item id: " + m.target());
            }
            if (!BuiltInRegistries.ITEM.containsKey(targetId)) {
                return ApplyResult.failure("unknown item: " + m.target());
            }
            final Item item = BuiltInRegistries.ITEM.get(targetId);
            final Function<Item, ? extends CapabilityItem.Builder<?>> typeFn;
            try {
                // An exception from the lookup means the preset id itself was rejected. A null
                // result means the id parsed but names no registered weapon type.
                typeFn = WeaponTypeReloadListener.get(m.preset());
            } catch (Exception e) {
                return ApplyResult.failure("invalid weapon preset id '" + m.preset() + "': " + e);
            }
            if (typeFn == null) {
                return ApplyResult.failure("unknown EF weapon type preset: " + m.preset()
                        + " (expected e.g. 'epicfight:greatsword'; datapack weapon types are also accepted)");
            }

            final CapabilityItem capability;
            // An empty params map takes the builder path. Otherwise the tag from buildWeaponTag
            // goes through Epic Fight's weapon deserializer.
            if (m.params().isEmpty()) {
                // No params: plain builder of the weapon type.
                capability = typeFn.apply(item).build();
            } else {
                // Params: go through EF's weapon deserializer with an EF-schema tag.
                capability = ItemCapabilityReloadListener.deserializeWeapon(item, buildWeaponTag(m));
            }
            // Bound only after the capability is built, so a build that throws is caught by
            // applyWeapon and leaves the item unbound.
            CommonItemCapabilityProvider.INSTANCE.put(item, capability);
            LOGGER.debug("BelroNex[EF] weapon capability bound: {} -> {}{}",
                    m.target(), m.preset(), m.params().isEmpty() ? "" : " with params " + m.params());
            return ApplyResult.success();
        }

        /** Params written into the tag as doubles. */
        private static final Set<String> DOUBLE_PARAMS =
                Set.of("impact", "armor_negation", "damage_bonus", "speed_bonus");
        /**
         * The one param written as an int. Every key outside DOUBLE_PARAMS and this one is ignored
         * with a warning.
         */
        private static final String INT_PARAM = "max_strikes";

        /** EF-schema weapon tag: {@code {type: <preset>, attributes: {common: {...}}}}.
         *  Only keys the user set are included; unknown or invalid params are logged and skipped. */
        private static CompoundTag buildWeaponTag(final WeaponMapping m) {
            // Each param key is routed by name. For example, params impact=2.5, max_strikes=3 and
            // foo=1 give common {impact: 2.5d, max_strikes: 3} and a warning for foo. A null value
            // from NumericParams is skipped silently, while an IllegalArgumentException is logged
            // and that param skipped.
            final CompoundTag common = new CompoundTag();
            for (final String key : m.params().keySet()) {
                try {
                    if (DOUBLE_PARAMS.contains(key)) {
                        Double v = NumericParams.getDouble(m.params(), key);
                        if (v != null) {
                            common.putDouble(key, v);
                        }
                    } else if (INT_PARAM.equals(key)) {
                        Integer v = NumericParams.getInt(m.params(), key);
                        if (v != null) {
                            common.putInt(key, v);
                        }
                    } else {
                        LOGGER.warn("BelroNex[EF] weapon mapping {}: unknown param '{}' ignored (supported: impact, armor_negation, max_strikes, damage_bonus, speed_bonus)",
                                m.target(), key);
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("BelroNex[EF] weapon mapping {}: {} — param ignored", m.target(), e.getMessage());
                }
            }
            final CompoundTag root = new CompoundTag();
            root.putString("type", m.preset());
            // When no param survives, the attributes entry is left out and the tag carries only
            // the type.
            if (!common.isEmpty()) {
                final CompoundTag attributes = new CompoundTag();
                attributes.put("common", common);
                root.put("attributes", attributes);
            }
            return root;
        }

    }

    /**
     * Client-side renderer registration and texture check, only called when
     * running on the client.
     */
    private static final class EFClient {

        /**
         * The renderer is registered under the preset's entity id, with an empty tag as its extra
         * data.
         */
        static void registerRenderer(final EntityType<?> targetType, final String presetEntityId) {
            RenderEngine.getInstance().registerCustomEntityRenderer(
                    targetType, presetEntityId, new CompoundTag());
        }

        /**
         * Compares the texture sizes of the target's and the preset's renderers.
         * Returns a skip reason on a mismatch, or {@code null} when they match or
         * cannot be checked.
         */
        static String checkTextureCompatibility(final EntityType<?> targetType, final EntityType<?> presetType) {
            // Reads the dispatcher's private renderers map by reflection on each call; unlike the
            // armature field, this handle is not cached. Anything thrown here is logged at debug
            // level and treated as "cannot check", so the check itself never blocks a mapping.
            try {
                Field f = EntityRenderDispatcher.class.getDeclaredField("renderers");
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<?, ?> renderers = (Map<?, ?>) f.get(
                        Minecraft.getInstance().getEntityRenderDispatcher());
                ResourceLocation targetTex = textureOf(renderers.get(targetType));
                ResourceLocation presetTex = textureOf(renderers.get(presetType));
                if (targetTex == null || presetTex == null) {
                    return null; // can't verify here -> don't block
                }
                int[] t = imageSize(targetTex);
                int[] p = imageSize(presetTex);
                if (t == null || p == null) {
                    return null;
                }
                // Width and height must both match. For example, 64x64 against 64x32 returns the
                // mismatch message with both sizes.
                if (t[0] == p[0] && t[1] == p[1]) {
                    return null;
                }
                return "texture size mismatch " + t[0] + "x" + t[1] + " (target) vs " + p[0] + "x" + p[1]
                        + " (preset) — model would break, mapping skipped (see the preset selection guide in the README)";
            } catch (Throwable th) {
                LOGGER.debug("BelroNex[EF] texture check skipped: {}", th.toString());
                return null;
            }
        }

        private static ResourceLocation textureOf(final Object renderer) {
            // A missing entry or an object that is not an EntityRenderer counts as uncheckable.
            if (!(renderer instanceof EntityRenderer<?> r)) {
                return null;
            }
            try {
                // Called with a null entity. Renderers whose texture depends on the entity may
                // throw, and that is treated as uncheckable.
                return r.getTextureLocation(null);
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Opens the texture through the client resource manager and decodes it to read its
         * dimensions. Try-with-resources closes both the stream and the native image. Any failure
         * returns null, meaning the size cannot be checked.
         */
        private static int[] imageSize(final ResourceLocation tex) {
            try (InputStream is = Minecraft.getInstance()
                    .getResourceManager().open(tex);
                 NativeImage img = NativeImage.read(is)) {
                return new int[]{img.getWidth(), img.getHeight()};
            } catch (Throwable t) {
                return null;
            }
        }
    }
}
