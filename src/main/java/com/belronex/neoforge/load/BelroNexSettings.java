/*
 * Reads two boolean flags from `belronex/settings.json` in the FML config folder. It writes a
 * default file, with explanatory `_comment` keys, when none exists. Each read opens and parses the
 * file again, so edits are seen on the next call without restart. Any read or parse error logs a
 * warning and returns the default.
 */
package com.belronex.neoforge.load;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BelroNexSettings {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    public static final boolean DEFAULT_AUTO_TRAILS = true;
    public static final boolean DEFAULT_AUTO_RESOURCE_RELOAD = true;

    /**
     * The default values are concatenated in from the constants, so the written file always
     * matches them. The `_comment` keys are plain strings that `readBoolean` never looks up.
     */
    private static final String DEFAULT_CONTENT =
            "{\n"
            + "  \"_comment\": \"auto_trails: when true (the default), every mapped weapon inherits its weapon type's"
            + " representative Epic Fight swing trail. Set to false so that only weapons whose mapping contains"
            + " an explicit \\\"trail\\\" object get a trail. Opt a single weapon out with \\\"trail\\\": \\\"none\\\""
            + " (or false) in its mapping.\",\n"
            + "  \"auto_trails\": " + DEFAULT_AUTO_TRAILS + ",\n"
            + "  \"_comment_auto_resource_reload\": \"auto_resource_reload: client-side only. When joining a server"
            + " whose mappings need trail/armor-mesh files this client does not have yet, reload resources once so"
            + " they take effect immediately instead of on the next launch. Set to false if you would rather press"
            + " F3+T yourself.\",\n"
            + "  \"auto_resource_reload\": " + DEFAULT_AUTO_RESOURCE_RELOAD + "\n"
            + "}\n";

    private BelroNexSettings() {}

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("belronex/settings.json");
    }

    /**
     * Never overwrites an existing file; IO errors are logged, not thrown.
     */
    public static void ensureExists() {
        try {
            final Path f = file();
            Files.createDirectories(f.getParent());
            if (!Files.exists(f)) {
                Files.writeString(f, DEFAULT_CONTENT, StandardCharsets.UTF_8);
                LOGGER.info("Wrote default BelroNex settings: {}", f);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to prepare BelroNex settings.json", e);
        }
    }

    public static boolean autoTrails() {
        return readBoolean("auto_trails", DEFAULT_AUTO_TRAILS);
    }

    public static boolean autoResourceReload() {
        return readBoolean("auto_resource_reload", DEFAULT_AUTO_RESOURCE_RELOAD);
    }

    /**
     * A missing file is created and the fallback returned without reading it. Top-level JSON that
     * is not an object makes `getAsJsonObject` throw, which the catch turns into the fallback. A
     * missing key, JSON null, array, object or number also gives the fallback.
     */
    private static boolean readBoolean(String key, boolean fallback) {
        try {
            final Path f = file();
            if (!Files.exists(f)) {
                ensureExists();
                return fallback;
            }
            final String json = Files.readString(f, StandardCharsets.UTF_8);
            final JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            final JsonElement el = o.get(key);
            if (el == null || !el.isJsonPrimitive()) return fallback;
            final JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            // A string is trimmed, and only a case-insensitive "true" gives true. For example,
            // "yes" gives false, not the fallback.
            if (p.isString()) return Boolean.parseBoolean(p.getAsString().trim());
            return fallback;
        } catch (Exception e) {
            LOGGER.warn("BelroNex settings.json unreadable/malformed; using {}={} (default). Reason: {}",
                    key, fallback, e.getMessage());
            return fallback;
        }
    }
}
