package com.belronex.core.resolve;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.WeaponMapping;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of resolving mapping targets against the installed runtime: which installed entities
 * automate which preset, and which installed items are weapons bound to which moveset + params,
 * plus (optionally) which installed items are armor with which armor mapping.
 *
 * <p>Maps are keyed by the RESOLVED (installed, concrete) id — an entity id or an item id — and are
 * immutable and insertion-ordered (deterministic). A target that matched nothing installed contributes
 * no entry, so it never appears as compatible.
 */
public final class ResolvedMappings {

    private final Map<String, EntityMapping> entities;
    private final Map<String, WeaponMapping> weapons;
    private final Map<String, ArmorMapping> armors;

    /** Entity + weapon resolved targets with no armors (armor map empty). */
    public ResolvedMappings(Map<String, EntityMapping> entities, Map<String, WeaponMapping> weapons) {
        // Delegates with null armors, which is stored as an empty map.
        this(entities, weapons, null);
    }

    /**
     * Entity + weapon (+ armor) resolved targets. {@code armors} is the winning {@link ArmorMapping}
     * per resolved installed ITEM id; {@code null} is treated as empty (keeping the 2-arg call valid).
     */
    public ResolvedMappings(Map<String, EntityMapping> entities, Map<String, WeaponMapping> weapons,
                            Map<String, ArmorMapping> armors) {
        // Each map is copied and then wrapped, so later changes to the caller's map do not show
        // here. The copy keeps the source's iteration order, and the mapping objects themselves
        // are shared, not copied.
        this.entities = entities == null
                ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(entities));
        this.weapons = weapons == null
                ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(weapons));
        this.armors = armors == null
                ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(armors));
    }

    /** Resolved installed entity id -> the {@link EntityMapping} that automates it. */
    public Map<String, EntityMapping> entities() {
        // The returned map is unmodifiable, so put or remove throws UnsupportedOperationException.
        return entities;
    }

    /** Resolved installed item id -> the {@link WeaponMapping} (moveset + params) for that weapon. */
    public Map<String, WeaponMapping> weapons() {
        return weapons;
    }

    /** Resolved installed item id -> the {@link ArmorMapping} (texture dims) for that armor. */
    public Map<String, ArmorMapping> armors() {
        return armors;
    }

    @Override
    public String toString() {
        return "ResolvedMappings{entities=" + entities + ", weapons=" + weapons + ", armors=" + armors + "}";
    }
}
