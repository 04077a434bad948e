package yesman.epicfight.api.data.reloader;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponTypeReloadListener;

/** Stand-in for Epic Fight's item capability reader. */
public final class ItemCapabilityReloadListener {

    private ItemCapabilityReloadListener() {}

    /** A weapon capability from a tag: the weapon type under "type", values under "attributes.common". */
    public static CapabilityItem deserializeWeapon(Item item, CompoundTag tag) {
        Function<Item, CapabilityItem.Builder<?>> type = WeaponTypeReloadListener.get(tag.getString("type"));
        if (type == null) throw new IllegalArgumentException("unknown weapon type " + tag.getString("type"));
        CapabilityItem.Builder<?> builder = type.apply(item);
        CompoundTag common = tag.getCompound("attributes").getCompound("common");
        common.getAllKeys().forEach(key -> builder.addAttribute(key, common.getValue(key)));
        return builder.build();
    }
}
