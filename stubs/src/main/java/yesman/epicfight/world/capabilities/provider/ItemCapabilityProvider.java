package yesman.epicfight.world.capabilities.provider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/** Stand-in for Epic Fight's (Forge) item capability table. */
public final class ItemCapabilityProvider {

    private static final Map<Item, CapabilityItem> CAPABILITIES = new LinkedHashMap<>();

    private ItemCapabilityProvider() {}

    public static void put(Item item, CapabilityItem capability) { CAPABILITIES.put(item, capability); }

    public static Map<Item, CapabilityItem> all() { return Collections.unmodifiableMap(CAPABILITIES); }
}
