package yesman.epicfight.world.capabilities.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Epic Fight's item capability: the weapon type and its attribute values. */
public class CapabilityItem {

    private final String weaponType;
    private final Map<String, Object> attributes;

    protected CapabilityItem(String weaponType, Map<String, Object> attributes) {
        this.weaponType = weaponType;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public String weaponType() { return weaponType; }

    public Map<String, Object> attributes() { return attributes; }

    /** Builds the capability of one weapon type. */
    public static class Builder<B extends Builder<B>> {

        private final String weaponType;
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        public Builder(String weaponType) { this.weaponType = weaponType; }

        @SuppressWarnings("unchecked")
        public B addAttribute(String key, Object value) {
            attributes.put(key, value);
            return (B) this;
        }

        public CapabilityItem build() { return new CapabilityItem(weaponType, attributes); }
    }
}
