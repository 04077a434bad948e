package com.belronex.core.model;

/**
 * 武器拖尾层的处理方式。
 */
public enum TrailMode {

    /** 不指定拖尾操作。 */
    NONE,

    /** 拖尾被禁用。 */
    DISABLED,

    /**
     * 自定义拖尾定义，由 {@code trailJson} 携带；此时 {@code trailJson} 必须非空。
     */
    CUSTOM
}
