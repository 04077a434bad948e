/*
 * Provides two boolean flags with defaults. ensureExists writes a default file only when none
 * exists, and readBoolean parses the file on each getter call. A missing file, a missing key, a
 * value of the wrong type or any parse error all fall back to the default.
 */
package com.belronex.forge.load;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads settings from config/belronex/settings.json. The file is read again on every call, so
 * edits apply without a restart.
 */
public final class BelroNexSettings {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    public static final boolean DEFAULT_AUTO_TRAILS = true;

    public static final boolean DEFAULT_AUTO_RESOURCE_RELOAD = true;

    /**
     * The DEFAULT_ constants are built into the text so the written file matches the fallbacks.
     * The explanations live in "_comment" string keys because JSON has no comments, and
     * readBoolean never looks those keys up.
     */
    private static final String DEFAULT_CONTENT = "{\n"
            + "  \"_comment\": \"auto_trails: when true (the default), every mapped weapon inherits "
            + "its weapon type's representative Epic Fight swing trail. Set to false so that only "
            + "weapons whose mapping contains an explicit \\\"trail\\\" object get a trail. "
            + "Opt a single weapon out with \\\"trail\\\": \\\"none\\\" (or false) in its mapping.\",\n"
            + "  \"auto_trails\": " + DEFAULT_AUTO_TRAILS + ",\n"
            + "  \"_comment_auto_resource_reload\": \"auto_resource_reload: client-side only. "
            + "When joining a server whose mappings need trail/armor-mesh files this client does not "
            + "have yet, reload resources once so they take effect immediately instead of on the next "
            + "launch. Set to false if you would rather press F3+T yourself.\",\n"
            + "  \"auto_resource_reload\": " + DEFAULT_AUTO_RESOURCE_RELOAD + "\n"
            + "}\n";

    private BelroNexSettings() {
    }

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("belronex/settings.json");
    }

    /**
     * Files that already exist are never overwritten, so user edits stay in place; an IOException
     * is only logged.
     */
    public static void ensureExists() {
        try {
            Path f = file();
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
     * A boolean value is returned as is, and a string goes through trim and Boolean.parseBoolean,
     * so " TRUE " gives true and "yes" gives false. Numbers and JSON null give the fallback. A
     * root that is not an object throws inside the try, so it is logged and the fallback is
     * returned.
     */
    private static boolean readBoolean(String key, boolean fallback) {
        try {
            Path f = file();
            if (!Files.exists(f)) {
                // A missing file is created and the fallback returned without reading, since the
                // new file holds the same defaults.
                ensureExists();
                return fallback;
            }
            String json = Files.readString(f, StandardCharsets.UTF_8);
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            JsonElement el = o.get(key);
            if (el == null || !el.isJsonPrimitive()) {
                return fallback;
            }
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (!p.isString()) {
                return fallback;
            }
            return Boolean.parseBoolean(p.getAsString().trim());
        } catch (Exception e) {
            // The file is re-read on every call, so a malformed file logs this warning each time a
            // flag is read.
            LOGGER.warn("BelroNex settings.json unreadable/malformed; using {}={} (default). Reason: {}",
                    key, fallback, e.getMessage());
            return fallback;
        }
    }
}
