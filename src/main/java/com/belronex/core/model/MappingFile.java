package com.belronex.core.model;

import java.util.Collections;
import java.util.List;

/**
 * A complete, versioned mapping file.
 *
 * <ul>
 *   <li>{@link #format} — JSON schema version。</li>
 *   <li>{@link #backend} — declares which backend family this file targets。</li>
 *   <li>{@link #entities} / {@link #weapons} / {@link #armors} — 各分组规则的不可变快照。</li>
 * </ul>
 */
public final class MappingFile {

    /** JSON schema version. */
    private final int format;

    /** Declared backend family string. */
    private final String backend;

    private final List<EntityMapping> entities;

    private final List<WeaponMapping> weapons;

    private final List<ArmorMapping> armors;

    public MappingFile(
            int format,
            String backend,
            List<EntityMapping> entities,
            List<WeaponMapping> weapons) {
        // The four-argument form gives an empty armors list.
        this(format, backend, entities, weapons, null);
    }

    public MappingFile(
            int format,
            String backend,
            List<EntityMapping> entities,
            List<WeaponMapping> weapons,
            List<ArmorMapping> armors) {
        // Only backend is null-checked; format accepts any int.
        if (backend == null) throw new IllegalArgumentException("backend must not be null");
        this.format = format;
        this.backend = backend;
        // Copying takes a snapshot, so later changes to the caller's list are not seen.
        // List.copyOf throws NullPointerException on a null element, and a null list becomes an
        // empty one.
        this.entities = entities == null
            ? Collections.emptyList()
            : Collections.unmodifiableList(List.copyOf(entities));
        this.weapons = weapons == null
            ? Collections.emptyList()
            : Collections.unmodifiableList(List.copyOf(weapons));
        this.armors = armors == null
            ? Collections.emptyList()
            : Collections.unmodifiableList(List.copyOf(armors));
    }

    public int format() { return format; }

    public String backend() { return backend; }

    /** Record view; never null (empty list if absent). */
    public List<EntityMapping> entities() { return entities; }

    /** Record view; never null (empty list if absent). */
    public List<WeaponMapping> weapons() { return weapons; }

    /** Record view; never null (empty list if absent). */
    public List<ArmorMapping> armors() { return armors; }

    @Override
    public String toString() {
        return "MappingFile{format=" + format
            + ", backend='" + backend + "'"
            + ", entities=" + entities
            + ", weapons=" + weapons
            + ", armors=" + armors + "}";
    }
}
