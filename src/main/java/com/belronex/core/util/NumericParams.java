package com.belronex.core.util;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Reads numeric weapon params. Params hold their values as text (see
 * {@link com.belronex.core.model.WeaponMapping#params()}), so each consumer converts them here.
 * A missing key gives null; a value that is not the expected number throws
 * {@link IllegalArgumentException} whose message names the key and the bad value.
 */
public final class NumericParams {

    private NumericParams() {
    }

    /** The value of {@code key} as a finite double, or null when the map holds none. */
    public static Double getDouble(Map<String, String> params, String key) {
        String raw = params.get(key);
        if (raw == null) {
            return null;
        }
        try {
            // Plain decimal notation only; a value past the double range becomes infinite.
            double v = new BigDecimal(raw.trim()).doubleValue();
            if (Double.isFinite(v)) {
                return v;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("param '" + key + "' must be a number (was '" + raw + "')");
    }

    /** The value of {@code key} as a whole number, or null when the map holds none. */
    public static Integer getInt(Map<String, String> params, String key) {
        String raw = params.get(key);
        if (raw == null) {
            return null;
        }
        try {
            // "3" and "3.0" are both 3; "2.5" and values past the int range are refused.
            return new BigDecimal(raw.trim()).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("param '" + key + "' must be a whole number (was '" + raw + "')");
        }
    }
}
