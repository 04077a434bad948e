package com.belronex.core.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一条 武器-render 规则：武器-id 选择器 选择一个 render preset <em>plus</em>
 * its parameter bundle。
 *
 * When {@link #trailMode} is {@link TrailMode#CUSTOM} this rule also carries the
 * verbatim trail definition in {@link #trailJson}。
 */
public final class WeaponMapping {

    /** Weapon 身份（id 或选择器）。 */
    private final String target;

    /** Opaque render preset. */
    private final String preset;

    /** Opaque parameter bundle. */
    private final Map<String, String> params;

    /** Specificity for ambiguous matches. */
    private final int priority;

    private final TrailMode trailMode;

    /**
     * 拖尾定义内容。非空 only when
     * {@code trailMode == CUSTOM}；它被携带而从不解释。
     */
    private final String trailJson;

    public WeaponMapping(String target, String preset, Map<String, String> params, int priority) {
        // No trail information is given, so the mode is NONE.
        this(target, preset, params, priority, TrailMode.NONE, null);
    }

    /** 无显式 trailMode：trailJson 非空时为 CUSTOM，否则为 NONE。 */
    public WeaponMapping(String target, String preset, Map<String, String> params, int priority,
                         String trailJson) {
        // A null trailJson gives NONE, never DISABLED. DISABLED can only come from the
        // six-argument constructor.
        this(target, preset, params, priority,
            trailJson != null ? TrailMode.CUSTOM : TrailMode.NONE, trailJson);
    }

    public WeaponMapping(
            String target,
            String preset,
            Map<String, String> params,
            int priority,
            TrailMode trailMode,
            String trailJson) {
        if (target == null) throw new IllegalArgumentException("target must not be null");
        if (preset == null) throw new IllegalArgumentException("preset must not be null");
        this.target = target;
        this.preset = preset;
        // The copy keeps the caller's iteration order and is not affected by later changes to the
        // caller's map; null params become an empty map.
        Map<String, String> p = new LinkedHashMap<>();
        if (params != null) p.putAll(params);
        this.params = Collections.unmodifiableMap(p);
        this.priority = priority;
        // A null trailMode is treated as NONE before the CUSTOM check.
        TrailMode mode = trailMode != null ? trailMode : TrailMode.NONE;
        if (mode == TrailMode.CUSTOM && trailJson == null) {
            throw new IllegalArgumentException("CUSTOM trail requires trailJson");
        }
        this.trailMode = mode;
        // trailJson is dropped for NONE and DISABLED, so trailJson() is non-null exactly when the
        // mode is CUSTOM.
        this.trailJson = mode == TrailMode.CUSTOM ? trailJson : null;
    }

    public String target() { return target; }
    public String preset() { return preset; }
    public Map<String, String> params() { return params; }
    public int priority() { return priority; }

    /** Trail disposition for this weapon (NONE / DISABLED / CUSTOM). */
    public TrailMode trailMode() { return trailMode; }

    /** Verbatim trail definition material; non-null only for CUSTOM. */
    public String trailJson() { return trailJson; }
    public boolean isWildcard() { return target.indexOf('*') >= 0; }

    @Override
    public String toString() {
        // The trail appears only for CUSTOM and the mode only for DISABLED; NONE adds nothing.
        return "WeaponMapping{target='" + target + "'"
            + ", preset='" + preset + "'"
            + ", params=" + params
            + ", priority=" + priority
            + (trailMode == TrailMode.CUSTOM ? ", trail=" + trailJson : "")
            + (trailMode == TrailMode.DISABLED ? ", trailMode=DISABLED" : "")
            + "}";
    }
}
