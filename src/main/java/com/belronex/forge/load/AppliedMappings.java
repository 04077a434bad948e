/*
 * Holds mappings that have been applied: entity and weapon mappings grouped under a string key,
 * plus a flat list of armor mappings. The constructor copies every input into unmodifiable
 * structures and keeps the source map's key order. split walks the entries in a fixed order
 * (entities, then weapons, then armors) and feeds them to a Splitter. Each Splitter builds one
 * chunk, capped by entry count and by an estimated byte size.
 */
package com.belronex.forge.load;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.WeaponMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppliedMappings {

    /**
     * The inputs are already immutable and empty, but the constructor still copies them through
     * deepCopy.
     */
    public static final AppliedMappings EMPTY = new AppliedMappings(Map.of(), Map.of(), List.of());

    private final Map<String, List<EntityMapping>> entities;

    private final Map<String, List<WeaponMapping>> weapons;

    private final List<ArmorMapping> armors;

    public AppliedMappings(Map<String, List<EntityMapping>> entities,
                           Map<String, List<WeaponMapping>> weapons,
                           List<ArmorMapping> armors) {
        // Both the map and each list are copied, so later changes to the caller's collections,
        // such as a Splitter's mutable maps passed from build, do not reach this instance.
        this.entities = deepCopy(entities);
        this.weapons = deepCopy(weapons);
        this.armors = List.copyOf(armors);
    }

    private static <T> Map<String, List<T>> deepCopy(Map<String, List<T>> src) {
        Map<String, List<T>> copy = new LinkedHashMap<>();
        // List.copyOf throws on null elements, so a null mapping in any list makes construction
        // fail.
        src.forEach((k, v) -> copy.put(k, List.copyOf(v)));
        return Collections.unmodifiableMap(copy);
    }

    public Map<String, List<EntityMapping>> entities() {
        return entities;
    }

    public Map<String, List<WeaponMapping>> weapons() {
        return weapons;
    }

    public List<ArmorMapping> armors() {
        return armors;
    }

    /**
     * Returns a new mutable list on each call, with the weapons in key order; the keys themselves
     * are dropped.
     */
    public List<WeaponMapping> allWeapons() {
        List<WeaponMapping> all = new ArrayList<>();
        weapons.values().forEach(all::addAll);
        return all;
    }

    public boolean isEmpty() {
        return entities.isEmpty() && weapons.isEmpty() && armors.isEmpty();
    }

    /**
     * Counts individual mappings, not keys, so a key with three weapons adds three.
     */
    public int size() {
        return entities.values().stream().mapToInt(List::size).sum()
                + weapons.values().stream().mapToInt(List::size).sum()
                + armors.size();
    }

    /**
     * An entry that would break either limit closes the current chunk first. For example, with
     * maxEntries=2 and three entity mappings, the result is chunks of 2 and 1. A single key's list
     * can be spread over several chunks.
     */
    public List<AppliedMappings> split(int maxEntries, int maxBytes) {
        List<AppliedMappings> chunks = new ArrayList<>();
        Splitter current = new Splitter();

        for (Map.Entry<String, List<EntityMapping>> e : entities.entrySet()) {
            for (EntityMapping m : e.getValue()) {
                int size = estimate(m);
                if (current.wouldOverflow(size, maxEntries, maxBytes)) {
                    chunks.add(current.build());
                    current = new Splitter();
                }
                current.addEntity(e.getKey(), m, size);
            }
        }

        for (Map.Entry<String, List<WeaponMapping>> w : weapons.entrySet()) {
            for (WeaponMapping m : w.getValue()) {
                int size = estimate(m);
                if (current.wouldOverflow(size, maxEntries, maxBytes)) {
                    chunks.add(current.build());
                    current = new Splitter();
                }
                current.addWeapon(w.getKey(), m, size);
            }
        }

        for (ArmorMapping m : armors) {
            int size = estimate(m);
            if (current.wouldOverflow(size, maxEntries, maxBytes)) {
                chunks.add(current.build());
                current = new Splitter();
            }
            current.addArmor(m, size);
        }

        // After any entry has been added, current is never empty, so this adds the last chunk.
        // With no entries at all it adds one empty chunk, which means the result always holds at
        // least one chunk.
        if (!current.isEmpty() || chunks.isEmpty()) {
            chunks.add(current.build());
        }

        return List.copyOf(chunks);
    }

    /**
     * Gives a rough size from string lengths in chars plus a fixed overhead; for a target of
     * length 3 and a preset of length 1 the estimate is 36.
     */
    private static int estimate(EntityMapping m) {
        return m.target().length() + m.preset().length() + 32;
    }

    private static int estimate(WeaponMapping m) {
        // For a target of 10 chars, a preset of 5 and one param "k"="v", this gives
        // 10+5+40+(1+1+8)=65, plus the trail length and 8 when a trail is present.
        int size = m.target().length() + m.preset().length() + 40;
        for (Map.Entry<String, String> p : m.params().entrySet()) {
            size += p.getKey().length() + p.getValue().length() + 8;
        }

        if (m.trailJson() != null) {
            size += m.trailJson().length() + 8;
        }
        return size;
    }

    private static int estimate(ArmorMapping m) {
        return m.target().length() + 24;
    }

    /**
     * Gathers one chunk; count and bytes hold the totals that wouldOverflow checks.
     */
    private static final class Splitter {
        private final Map<String, List<EntityMapping>> entities = new LinkedHashMap<>();
        private final Map<String, List<WeaponMapping>> weapons = new LinkedHashMap<>();
        private final List<ArmorMapping> armors = new ArrayList<>();
        private int count;
        private int bytes;

        boolean isEmpty() {
            return count == 0;
        }

        /**
         * A Splitter with no entries never overflows, so an entry larger than maxBytes still goes
         * into its own chunk. With count=3 and maxEntries=3 it overflows, because 4>3; with
         * bytes=80, entryBytes=30 and maxBytes=100 it overflows, because 110>100.
         */
        boolean wouldOverflow(int entryBytes, int maxEntries, int maxBytes) {

            return count > 0 && (count + 1 > maxEntries || bytes + entryBytes > maxBytes);
        }

        void addEntity(String backendId, EntityMapping m, int entryBytes) {
            entities.computeIfAbsent(backendId, k -> new ArrayList<>()).add(m);
            count++;
            bytes += entryBytes;
        }

        void addWeapon(String backendId, WeaponMapping m, int entryBytes) {
            weapons.computeIfAbsent(backendId, k -> new ArrayList<>()).add(m);
            count++;
            bytes += entryBytes;
        }

        void addArmor(ArmorMapping m, int entryBytes) {
            armors.add(m);
            count++;
            bytes += entryBytes;
        }

        AppliedMappings build() {
            return new AppliedMappings(entities, weapons, armors);
        }
    }

    @Override
    public String toString() {
        // Reports counts for each kind, not the mappings themselves.
        return "AppliedMappings{entities="
                + entities.values().stream().mapToInt(List::size).sum()
                + ", weapons=" + weapons.values().stream().mapToInt(List::size).sum()
                + ", armors=" + armors.size() + "}";
    }
}
