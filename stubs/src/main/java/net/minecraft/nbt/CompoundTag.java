package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Minecraft's compound NBT tag: keeps its entries (numbers, strings and nested
 * compounds) in insertion order. SRG-named members serve Forge, plain ones NeoForge.
 */
public final class CompoundTag implements Tag {

    private final Map<String, Object> entries = new LinkedHashMap<>();

    /** putDouble. */
    public void m_128347_(String key, double value) { putDouble(key, value); }

    /** putInt. */
    public void m_128405_(String key, int value) { putInt(key, value); }

    /** putString. */
    public void m_128359_(String key, String value) { putString(key, value); }

    /** put. */
    public Tag m_128365_(String key, Tag value) { return put(key, value); }

    /** isEmpty. */
    public boolean m_128456_() { return isEmpty(); }

    public void putDouble(String key, double value) { entries.put(key, value); }

    public void putInt(String key, int value) { entries.put(key, value); }

    public void putString(String key, String value) { entries.put(key, value); }

    public Tag put(String key, Tag value) {
        Object old = entries.put(key, value);
        return old instanceof Tag t ? t : null;
    }

    public boolean isEmpty() { return entries.isEmpty(); }

    public Set<String> getAllKeys() { return entries.keySet(); }

    /** The string under {@code key}, or "" when there is none. */
    public String getString(String key) { return entries.get(key) instanceof String s ? s : ""; }

    /** The compound under {@code key}, or an empty one when there is none. */
    public CompoundTag getCompound(String key) {
        return entries.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The raw number or string under {@code key}, or null. */
    public Object getValue(String key) { return entries.get(key); }

    @Override
    public String toString() { return entries.toString(); }
}
