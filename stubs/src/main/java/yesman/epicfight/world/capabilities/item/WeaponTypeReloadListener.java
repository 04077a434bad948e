package yesman.epicfight.world.capabilities.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Stand-in for Epic Fight's weapon type table (built-in and datapack weapon types). */
public final class WeaponTypeReloadListener {

    private static final Map<ResourceLocation, Function<Item, CapabilityItem.Builder<?>>> TYPES = new HashMap<>();

    private WeaponTypeReloadListener() {}

    /** Epic Fight registers a weapon type. */
    public static void register(String typeId) {
        TYPES.put(new ResourceLocation(typeId), item -> new CapabilityItem.Builder<>(typeId));
    }

    /** The builder factory of a weapon type, or null; a malformed id throws. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Function get(String typeId) {
        return TYPES.get(new ResourceLocation(typeId));
    }
}
