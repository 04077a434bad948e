package yesman.epicfight.world.capabilities.provider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/** Stand-in for Epic Fight's (NeoForge) item capability table. */
public final class CommonItemCapabilityProvider {

    public static final CommonItemCapabilityProvider INSTANCE = new CommonItemCapabilityProvider();

    private final Map<Item, CapabilityItem> capabilities = new LinkedHashMap<>();

    private CommonItemCapabilityProvider() {}

    public void put(Item item, CapabilityItem capability) { capabilities.put(item, capability); }

    public Map<Item, CapabilityItem> all() { return Collections.unmodifiableMap(capabilities); }
}
