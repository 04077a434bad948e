/*
 * Holds a read-only snapshot of entity and weapon mappings, each grouped under a string key, plus
 * a flat list of armor mappings, and can cut that snapshot into smaller ones. The constructor
 * copies every list and wraps each map as unmodifiable, so later edits to the caller's collections
 * do not show through. `split` walks entities, then weapons, then armors, in the maps' iteration
 * order. It fills a `Splitter` until the next entry would break the entry limit or the estimated
 * byte limit, then starts a new chunk.
 */
package com.belronex.neoforge.load;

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
     * Shared instance with no mappings; `isEmpty()` is true and `size()` is 0.
     */
    public static final AppliedMappings EMPTY =
            new AppliedMappings(Map.of(), Map.of(), List.of());

    private final Map<String, List<EntityMapping>> entities;
    private final Map<String, List<WeaponMapping>> weapons;
    private final List<ArmorMapping> armors;

    public AppliedMappings(Map<String, List<EntityMapping>> entities,
                           Map<String, List<WeaponMapping>> weapons,
                           List<ArmorMapping> armors) {
        this.entities = deepCopy(entities);
        this.weapons = deepCopy(weapons);
        this.armors = List.copyOf(armors);
    }

    /**
     * The `LinkedHashMap` keeps the source's key order, which `split` relies on for a stable chunk
     * order. `List.copyOf` throws on null elements, so a null mapping fails at construction.
     */
    private static <T> Map<String, List<T>> deepCopy(Map<String, List<T>> src) {
        Map<String, List<T>> copy = new LinkedHashMap<>();
        src.forEach((k, v) -> copy.put(k, List.copyOf(v)));
        return Collections.unmodifiableMap(copy);
    }

    public Map<String, List<EntityMapping>> entities() { return entities; }
    public Map<String, List<WeaponMapping>> weapons() { return weapons; }
    public List<ArmorMapping> armors() { return armors; }

    /**
     * Returns a new mutable list that joins every key's weapons in key order; changing it does not
     * touch this object.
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
     * Counts individual mappings, not keys. For example, two entity keys holding 3 and 1 entries,
     * no weapons and 2 armors give 6.
     */
    public int size() {
        return entities.values().stream().mapToInt(List::size).sum()
                + weapons.values().stream().mapToInt(List::size).sum()
                + armors.size();
    }

    /**
     * One key's list can be spread over several chunks. With `maxEntries` 2 and five entries the
     * chunks hold 2, 2 and 1.
     */
    public List<AppliedMappings> split(int maxEntries, int maxBytes) {
        List<AppliedMappings> chunks = new ArrayList<>();
        Splitter current = new Splitter();

        for (Map.Entry<String, List<EntityMapping>> e : entities.entrySet()) {
            for (EntityMapping m : e.getValue()) {
                if (current.wouldOverflow(estimate(m), maxEntries, maxBytes)) {
                    chunks.add(current.build());
                    current = new Splitter();
                }
                current.addEntity(e.getKey(), m, estimate(m));
            }
        }
        for (Map.Entry<String, List<WeaponMapping>> w : weapons.entrySet()) {
            for (WeaponMapping m : w.getValue()) {
                if (current.wouldOverflow(estimate(m), maxEntries, maxBytes)) {
                    chunks.add(current.build());
                    current = new Splitter();
                }
                current.addWeapon(w.getKey(), m, estimate(m));
            }
        }
        for (ArmorMapping m : armors) {
            if (current.wouldOverflow(estimate(m), maxEntries, maxBytes)) {
                chunks.add(current.build());
                current = new Splitter();
            }
            current.addArmor(m, estimate(m));
        }

        // The last partial chunk is kept, and an empty snapshot still yields one empty chunk, so
        // callers always get at least one element.
        if (!current.isEmpty() || chunks.isEmpty()) {
            chunks.add(current.build());
        }
        return List.copyOf(chunks);
    }

    private static int estimate(EntityMapping m) {
        return m.target().length() + m.preset().length() + 32;
    }

    private static int estimate(WeaponMapping m) {
        // Counts string lengths in chars plus fixed overheads. For example, target 10 chars,
        // preset 5, one param "a"→"bc" and no trail give 10+5+40+1+2+8 = 66.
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
     * Mutable accumulator for one chunk. `build` hands its collections to the constructor, which
     * copies them.
     */
    private static final class Splitter {
        private final Map<String, List<EntityMapping>> entities = new LinkedHashMap<>();
        private final Map<String, List<WeaponMapping>> weapons = new LinkedHashMap<>();
        private final List<ArmorMapping> armors = new ArrayList<>();
        private int count;
        private int bytes;

        boolean isEmpty() { return count == 0; }

        boolean wouldOverflow(int entryBytes, int maxEntries, int maxBytes) {
            // The `count > 0` guard means the first entry of a chunk is always accepted, so an
            // entry larger than `maxBytes` gets a chunk of its own instead of looping. With
            // `count` 2 and `maxEntries` 2, 3 > 2 closes the chunk.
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
        return "AppliedMappings{entities=" + entities.values().stream().mapToInt(List::size).sum()
                + ", weapons=" + weapons.values().stream().mapToInt(List::size).sum()
                + ", armors=" + armors.size() + "}";
    }
}
