/*
 * Wraps a backend outcome as a success flag plus a reason string, built only through the two
 * static factories.
 */
package com.belronex.core.backend;

/**
 * Backend 的结果对象：
 * {@link #success()} 或用于诊断的 {@link #failure(String)}。
 */
public final class ApplyResult {
    /**
     * A single shared instance: every success() call returns it, with an empty reason.
     */
    private static final ApplyResult SUCCESS = new ApplyResult(true, "");

    private final boolean success;
    private final String reason;

    private ApplyResult(boolean success, String reason) {
        this.success = success;
        // A null reason is stored as empty, so reason() never returns null.
        this.reason = reason == null ? "" : reason;
    }

    public static ApplyResult success() {
        return SUCCESS;
    }

    public static ApplyResult failure(String reason) {
        return new ApplyResult(false, reason);
    }

    public boolean isSuccess() {
        return success;
    }

    public String reason() {
        return reason;
    }

    @Override
    public String toString() {
        return success ? "ApplyResult{success}" : "ApplyResult{failure: " + reason + "}";
    }
}
