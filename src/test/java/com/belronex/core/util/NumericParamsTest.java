package com.belronex.core.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NumericParamsTest {

    @Test
    void missingKeyGivesNull() {
        Map<String, String> params = Map.of("other", "1");
        assertNull(NumericParams.getDouble(params, "speed"));
        assertNull(NumericParams.getInt(params, "hits"));
    }

    @Test
    void parsesNumbersFromText() {
        Map<String, String> p = Map.of("a", "2.5", "b", " 3 ", "c", "3", "d", "3.0");
        assertEquals(2.5, NumericParams.getDouble(p, "a"));
        assertEquals(3.0, NumericParams.getDouble(p, "b"));
        assertEquals(3, NumericParams.getInt(p, "b"));
        assertEquals(3, NumericParams.getInt(p, "c"));
        assertEquals(3, NumericParams.getInt(p, "d"));
    }

    @Test
    void badValuesThrowNamingKeyAndValue() {
        Map<String, String> p = Map.of("x", "abc", "half", "2.5", "nan", "NaN", "f", "2.5f");
        Object[][] cases = {
            {"x", "abc", (Executable) () -> NumericParams.getDouble(p, "x")},
            {"x", "abc", (Executable) () -> NumericParams.getInt(p, "x")},
            {"half", "2.5", (Executable) () -> NumericParams.getInt(p, "half")},
            {"nan", "NaN", (Executable) () -> NumericParams.getDouble(p, "nan")},
            {"f", "2.5f", (Executable) () -> NumericParams.getDouble(p, "f")},
        };
        for (Object[] c : cases) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, (Executable) c[2]);
            String msg = e.getMessage();
            assertTrue(msg.contains("'" + c[0] + "'") && msg.contains("'" + c[1] + "'"), msg);
        }
    }
}
