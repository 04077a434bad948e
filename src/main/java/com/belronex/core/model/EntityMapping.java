package com.belronex.core.model;

/**
 * 一条 entity-render 规则：实体标识选择一个 render preset。
 */
public record EntityMapping(String target, String preset, int priority) {
    /** Whether {@code target} contains the wildcard {@code *}. */
    public boolean isWildcard() {
        return target.indexOf('*') >= 0;
    }

    /**
     * The checks run before the fields are assigned, so target is never null and isWildcard cannot
     * throw.
     */
    public EntityMapping {
        if (target == null) throw new IllegalArgumentException("target must not be null");
        if (preset == null) throw new IllegalArgumentException("preset must not be null");
    }
}
