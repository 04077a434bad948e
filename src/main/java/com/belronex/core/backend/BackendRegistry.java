/*
 * Keeps backends in a map keyed by their id; register adds or replaces entries, and get and all
 * read them back.
 */
package com.belronex.core.backend;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * 由 backend id 索引的 backend 集合。
 */
public final class BackendRegistry {
    /**
     * The map is insertion-ordered, so all() yields backends in first-registration order, and
     * replacing an id keeps its original slot.
     */
    private final Map<String, CompatBackend> backends = new LinkedHashMap<>();

    /** 注册一个 backend。重复的 {@link CompatBackend#id()} 将替换已注册的记录。 */
    public void register(CompatBackend backend) {
        if (backend == null) {
            throw new IllegalArgumentException("backend must not be null");
        }
        String id = backend.id();
        if (id == null) {
            throw new IllegalArgumentException("backend id must not be null");
        }
        backends.put(id, backend);
    }

    /** 根据 id 获取后端；未注册则返回空。 */
    public Optional<CompatBackend> get(String id) {
        // An unknown or null id gives an empty Optional.
        return Optional.ofNullable(backends.get(id));
    }

    /** 所有注册的 backends。 */
    public Collection<CompatBackend> all() {
        // A read-only live view, so later registrations show up in it.
        return Collections.unmodifiableCollection(backends.values());
    }
}
