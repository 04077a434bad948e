package com.belronex.core.parse;

import com.belronex.core.armor.ArmorMeshTransformer;
import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.MappingFile;
import com.belronex.core.model.TrailMode;
import com.belronex.core.model.WeaponMapping;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a pack's {@code mapping.json} text into a {@link MappingFile}, given only the raw JSON
 * string and a source name. Validates every field's structure and type in a fixed order, returning
 * the FIRST error found and no partial entities. Never throws on bad input — every failure becomes
 * a {@link ParseResult#fail(String, String)}.
 *
 * <p>No Gson {@code TypeAdapter}: the input is inspected defensively with {@link JsonElement}, so
 * any exception surfacing during parsing is caught at the method boundary and converted into a
 * parse failure rather than thrown.
 */
public final class MappingParser {

    /** The only supported {@code format} value. */
    public static final int SUPPORTED_FORMAT = 1;

    /** Default backend when the optional {@code backend} field is absent. */
    public static final String DEFAULT_BACKEND = "epicfight";

    private MappingParser() {
    }

    /**
     * Parses {@code json} into a {@link MappingFile}.
     *
     * @param json       the raw {@code mapping.json} text (may be null -> failure)
     * @param sourceName identifies where the text came from
     * @return a success with the parsed file, or a failure with a descriptive error; never null
     */
    public static ParseResult parse(String json, String sourceName) {
        // Exceptions from Gson on malformed text, and from asInt on a non-number priority, end up
        // here, so their message carries no entry index.
        try {
            return parseInternal(json, sourceName);
        } catch (Exception e) {
            // Defensive catch-all so the parser never throws on malformed/unexpected input.
            return ParseResult.fail(sourceName, "failed to parse JSON: " + e.getMessage());
        }
    }

    private static ParseResult parseInternal(String json, String sourceName) {
        if (json == null) {
            return ParseResult.fail(sourceName, "input JSON was null");
        }
        // Malformed text throws from Gson and is turned into a failure by parse. A top-level
        // array, string or number parses but is rejected just below.
        JsonElement rootEl = JsonParser.parseString(json);
        if (rootEl == null || !rootEl.isJsonObject()) {
            return ParseResult.fail(sourceName, "top-level JSON must be an object");
        }
        JsonObject root = rootEl.getAsJsonObject();

        // --- format: required, must be the number 1 ---
        if (!root.has("format") || root.get("format").isJsonNull()) {
            // A missing format and an explicit null format get the same message as a wrong value.
            return ParseResult.fail(sourceName, "missing/unsupported format, expected 1");
        }
        // A non-number format (string, boolean, array, object) is reported uniformly with the
        // "expected 1" failure rather than a raw coercion error.
        int format;
        // asInt throws for strings, booleans, arrays and objects. Catching it here gives the
        // format-specific message instead of the generic one from parse.
        try {
            format = asInt(root.get("format"));
        } catch (RuntimeException e) {
            return ParseResult.fail(sourceName, "missing/unsupported format, expected 1");
        }
        // Only 1 passes, and the value is echoed back. For example, format 2 gives "... expected 1
        // (was 2)".
        if (format != SUPPORTED_FORMAT) {
            return ParseResult.fail(sourceName,
                    "missing/unsupported format, expected 1 (was " + format + ")");
        }

        // --- backend: optional, defaults to "epicfight" ---
        String backend = DEFAULT_BACKEND;
        // An explicit null backend counts as absent and keeps the default. Any non-string value
        // fails.
        if (root.has("backend") && !root.get("backend").isJsonNull()) {
            JsonElement backendEl = root.get("backend");
            if (!isString(backendEl)) {
                return ParseResult.fail(sourceName, "\"backend\" must be a string");
            }
            backend = backendEl.getAsString();
        }

        // --- entities: optional array ---
        List<EntityMapping> entities = new ArrayList<>();
        // An absent or null array leaves an empty list. Each check below returns at once, so a
        // failure never carries the entries built so far.
        if (root.has("entities") && !root.get("entities").isJsonNull()) {
            JsonElement entitiesEl = root.get("entities");
            if (!entitiesEl.isJsonArray()) {
                return ParseResult.fail(sourceName, "\"entities\" must be an array");
            }
            JsonArray arr = entitiesEl.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonElement el = arr.get(i);
                // Elements are checked in index order, so the reported index is the first bad one.
                if (!el.isJsonObject()) {
                    return ParseResult.fail(sourceName, "entities[" + i + "] must be an object");
                }
                JsonObject obj = el.getAsJsonObject();
                // target is checked before preset, so an entry lacking both reports only target.
                String target = requireString(obj, "target");
                if (target == null) {
                    return ParseResult.fail(sourceName, "entities[" + i + "] missing/invalid \"target\"");
                }
                String preset = requireString(obj, "preset");
                if (preset == null) {
                    return ParseResult.fail(sourceName, "entities[" + i + "] missing/invalid \"preset\"");
                }
                // A non-number priority throws here rather than returning a failure. parse turns
                // it into "failed to parse JSON: expected a number", with no entry index.
                int priority = readPriority(obj);
                entities.add(new EntityMapping(target, preset, priority));
            }
        }

        // --- weapons: optional array ---
        List<WeaponMapping> weapons = new ArrayList<>();
        if (root.has("weapons") && !root.get("weapons").isJsonNull()) {
            JsonElement weaponsEl = root.get("weapons");
            if (!weaponsEl.isJsonArray()) {
                return ParseResult.fail(sourceName, "\"weapons\" must be an array");
            }
            JsonArray arr = weaponsEl.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonElement el = arr.get(i);
                if (!el.isJsonObject()) {
                    return ParseResult.fail(sourceName, "weapons[" + i + "] must be an object");
                }
                JsonObject obj = el.getAsJsonObject();
                String target = requireString(obj, "target");
                if (target == null) {
                    return ParseResult.fail(sourceName, "weapons[" + i + "] missing/invalid \"target\"");
                }
                String preset = requireString(obj, "preset");
                if (preset == null) {
                    return ParseResult.fail(sourceName, "weapons[" + i + "] missing/invalid \"preset\"");
                }
                int priority = readPriority(obj);

                // params: optional object, values must be primitives, coerced to String
                Map<String, String> params = new LinkedHashMap<>();
                if (obj.has("params") && !obj.get("params").isJsonNull()) {
                    JsonElement paramsEl = obj.get("params");
                    if (!paramsEl.isJsonObject()) {
                        return ParseResult.fail(sourceName, "weapons[" + i + "] \"params\" must be an object");
                    }
                    for (Map.Entry<String, JsonElement> e : paramsEl.getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        // isJsonPrimitive also admits booleans, which pass and become "true" or
                        // "false". Arrays, objects and nested nulls fail.
                        if (!v.isJsonPrimitive()) {
                            return ParseResult.fail(sourceName, "weapons[" + i
                                    + "] params[\"" + e.getKey() + "\"] must be a string or number");
                        }
                        // Numbers are stored as their text, so consumers of params do their own
                        // conversion.
                        params.put(e.getKey(), v.getAsString());
                    }
                }

                // trail: optional, object | "none" | boolean
                TrailMode trailMode = TrailMode.NONE;
                // trailJson is set only for CUSTOM and stays null for every other mode.
                String trailJson = null;
                // Absent, null and true all leave NONE. false and "none" in any letter case give
                // DISABLED.
                if (obj.has("trail") && !obj.get("trail").isJsonNull()) {
                    JsonElement trailEl = obj.get("trail");
                    if (trailEl.isJsonObject()) {
                        trailMode = TrailMode.CUSTOM;
                        // The whole object is kept as compact JSON text and is not validated here.
                        trailJson = trailEl.toString();
                    } else if (trailEl.isJsonPrimitive()) {
                        JsonPrimitive p = (JsonPrimitive) trailEl;
                        if (p.isBoolean()) {
                            // true maps to the same NONE as an absent trail, not to CUSTOM.
                            trailMode = p.getAsBoolean() ? TrailMode.NONE : TrailMode.DISABLED;
                        } else if (p.isString() && "none".equalsIgnoreCase(p.getAsString())) {
                            trailMode = TrailMode.DISABLED;
                        } else {
                            // Any other string, and every number, fails.
                            return ParseResult.fail(sourceName, "weapons[" + i
                                    + "] \"trail\" must be an object, \"none\", or false");
                        }
                    } else {
                        // Arrays fail here.
                        return ParseResult.fail(sourceName, "weapons[" + i
                                + "] \"trail\" must be an object, \"none\", or false");
                    }
                }

                weapons.add(new WeaponMapping(target, preset, params, priority, trailMode, trailJson));
            }
        }

        // --- armors: optional array of { target, texture_height, texture_width, priority } ---
        List<ArmorMapping> armors = new ArrayList<>();
        if (root.has("armors") && !root.get("armors").isJsonNull()) {
            JsonElement armorsEl = root.get("armors");
            if (!armorsEl.isJsonArray()) {
                return ParseResult.fail(sourceName, "\"armors\" must be an array");
            }
            JsonArray arr = armorsEl.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonElement el = arr.get(i);
                if (!el.isJsonObject()) {
                    return ParseResult.fail(sourceName, "armors[" + i + "] must be an object");
                }
                JsonObject obj = el.getAsJsonObject();
                String target = requireString(obj, "target");
                if (target == null) {
                    return ParseResult.fail(sourceName, "armors[" + i + "] missing/invalid \"target\"");
                }
                // Optional texture height; null when absent. Must be a positive multiple of 32.
                Integer textureHeight = null;
                if (obj.has("texture_height") && !obj.get("texture_height").isJsonNull()) {
                    JsonElement heightEl = obj.get("texture_height");
                    // A numeric string such as "64" is rejected; only JSON numbers are accepted.
                    if (!isNumber(heightEl)) {
                        return ParseResult.fail(sourceName, "armors[" + i + "] \"texture_height\" must be a number");
                    }
                    // A fraction such as 64.5 throws from asInt, and parse reports it without the
                    // entry index.
                    int h = asInt(heightEl);
                    // 0 and negatives fail the first test. For example, 64 passes and 48 fails
                    // because 48 % 32 = 16.
                    if (h < 1 || h % ArmorMeshTransformer.REFERENCE_TEXTURE_HEIGHT != 0) {
                        return ParseResult.fail(sourceName,
                                "armors[" + i + "] \"texture_height\" must be a positive multiple of 32");
                    }
                    textureHeight = h;
                }
                // Optional texture width; null when absent. Must be a positive multiple of 64.
                Integer textureWidth = null;
                if (obj.has("texture_width") && !obj.get("texture_width").isJsonNull()) {
                    JsonElement widthEl = obj.get("texture_width");
                    // A numeric string is rejected here too.
                    if (!isNumber(widthEl)) {
                        return ParseResult.fail(sourceName, "armors[" + i + "] \"texture_width\" must be a number");
                    }
                    int w = asInt(widthEl);
                    // For example, 128 passes and 96 fails because 96 % 64 = 32.
                    if (w < 1 || w % ArmorMeshTransformer.REFERENCE_TEXTURE_WIDTH != 0) {
                        return ParseResult.fail(sourceName,
                                "armors[" + i + "] \"texture_width\" must be a positive multiple of 64");
                    }
                    textureWidth = w;
                }
                int priority = readPriority(obj);
                // The constructor takes width before height, the reverse of the order in which
                // they are read.
                armors.add(new ArmorMapping(target, textureWidth, textureHeight, priority));
            }
        }

        // format is always SUPPORTED_FORMAT here. backend is either the default or a string from
        // the input.
        MappingFile file = new MappingFile(format, backend, entities, weapons, armors);
        return ParseResult.ok(sourceName, file);
    }

    /** Reads the optional integer {@code priority} field, defaulting to 0 when absent. */
    private static int readPriority(JsonObject obj) {
        // A null priority counts as absent and gives 0. A non-number throws from asInt.
        if (obj.has("priority") && !obj.get("priority").isJsonNull()) {
            return asInt(obj.get("priority"));
        }
        return 0;
    }

    /**
     * Reads a required string field, returning null when it is missing, explicitly null, or not a
     * string (numbers/booleans/objects/arrays are all rejected).
     */
    private static String requireString(JsonObject obj, String key) {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return null;
        }
        JsonElement el = obj.get(key);
        if (!isString(el)) {
            return null;
        }
        return el.getAsString();
    }

    private static boolean isNumber(JsonElement el) {
        return el.isJsonPrimitive() && ((JsonPrimitive) el).isNumber();
    }

    private static boolean isString(JsonElement el) {
        return el.isJsonPrimitive() && ((JsonPrimitive) el).isString();
    }

    /**
     * Extracts an {@code int} from a JSON number. A non-number (string, boolean, array, object), a
     * fraction or a number past the int range throws {@link IllegalArgumentException}, which
     * {@link #parse(String, String)} converts into a failure.
     */
    private static int asInt(JsonElement el) {
        if (!el.isJsonPrimitive()) {
            throw new IllegalArgumentException("expected a number");
        }
        JsonPrimitive p = (JsonPrimitive) el;
        if (!p.isNumber()) {
            throw new IllegalArgumentException("expected a number");
        }
        try {
            return p.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("expected a whole number (was " + p + ")");
        }
    }
}
