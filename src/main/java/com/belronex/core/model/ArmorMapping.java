/*
 * Immutable armor rule holding a required target, an optional texture width and height, and a
 * priority.
 */
package com.belronex.core.model;

/**
 * 一条盔甲规则：目标标识、可选的纹理尺寸以及优先级。
 */
public final class ArmorMapping {

    private final String target;

    /**
     * Null when no width is given; the constructor does no range check on either dimension.
     */
    private final Integer textureWidth;

    private final Integer textureHeight;

    private final int priority;

    public ArmorMapping(String target, Integer textureWidth, Integer textureHeight, int priority) {
        if (target == null) throw new IllegalArgumentException("target must not be null");
        this.target = target;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.priority = priority;
    }

    public String target() { return target; }
    public Integer textureWidth() { return textureWidth; }
    public Integer textureHeight() { return textureHeight; }
    public int priority() { return priority; }
    /**
     * True for a '*' anywhere in target, not only at its ends.
     */
    public boolean isWildcard() { return target.indexOf('*') >= 0; }

    @Override
    public String toString() {
        return "ArmorMapping{target='" + target + "', textureWidth=" + textureWidth
            + ", textureHeight=" + textureHeight + ", priority=" + priority + "}";
    }
}
