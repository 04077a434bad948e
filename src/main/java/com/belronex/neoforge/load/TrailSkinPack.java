package com.belronex.neoforge.load;

import com.belronex.core.model.WeaponMapping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emits <b>item skins</b> that attach trails to weapons. A weapon file
 * lives at {@code assets/<namespace>/item_skins/<weaponpath>.json} and only carries the
 * {@code "trail"} override.
 *
 * <p>The generated pack lives at {@code config/belronex/generated_resources/}, with a
 * {@code pack.mcmeta} skeleton.
 */
public final class TrailSkinPack {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");
    public static final String PACK_ID = "belronex_trails";
    /**
     * Written into pack.mcmeta on every ensureSkeleton call, so changing it takes effect on the
     * next regeneration.
     */
    private static final int PACK_FORMAT = 34;
    /** Per-weapon-type trail. {@code begin_pos}/{@code end_pos} span the visual blade. */
    private static final Map<String, String> TYPE_TRAILS = Map.of(
            "greatsword", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,-0.24,-1.8],\"lifetime\":6,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "longsword", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,0.2,-1.5],\"lifetime\":4,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "dagger", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,0.1,-0.7],\"lifetime\":4,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "spear", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.2,-0.9],\"end_pos\":[0.0,0.25,-2.0],\"lifetime\":6,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "tachi", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,0.4,-1.75],\"lifetime\":6,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "uchigatana", "{\"trail\":{\"color\":[132,139,154],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,-0.22,-1.25],\"lifetime\":3,\"interpolations\":6,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "sword", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.1,-0.1],\"end_pos\":[0.0,-0.05,-0.95],\"lifetime\":4,\"interpolations\":5,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "axe", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,-0.15,-0.35],\"end_pos\":[0.0,-0.15,-0.7],\"lifetime\":4,\"interpolations\":5,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}"
    );

    private TrailSkinPack() {
    }

    /** Root of the generated resource pack (a valid resource-pack directory). */
    public static Path root() {
        // Resolves to config/belronex/generated_resources. Every reader and writer in this class
        // goes through here, so the location changes in one place only.
        return FMLPaths.CONFIGDIR.get().resolve("belronex/generated_resources");
    }

    /** Creates the pack root and (re)writes {@code pack.mcmeta}, so the pack is always valid. */
    public static void ensureSkeleton() {
        try {
            Files.createDirectories(root());
            Path mcmeta = root().resolve("pack.mcmeta");
            String json = "{\"pack\":{\"description\":\"BelroNex generated resources\","
                    + "\"pack_format\":" + PACK_FORMAT + "}}";
            // Files.writeString truncates an existing file, so pack.mcmeta is rewritten in full
            // each time rather than merged.
            Files.writeString(mcmeta, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only logged. Callers carry on, and regenerate still attempts its own writes
            // afterwards.
            LOGGER.warn("BelroNex could not prepare the trail resource pack skeleton", e);
        }
    }

    /**
     * Regenerates the trail pack from the resolved weapon mappings: one trail-override
     * item skin per concrete weapon carrying a trail (wildcard targets are skipped).
     * Weapons without a trail get no file.
     * A failure here must never affect gameplay (trails are cosmetic).
     */
    public static void regenerate(Collection<WeaponMapping> concreteWeapons, boolean autoTrails) {
        try {
            // The skeleton goes first so the folder is a loadable pack even when no skin gets
            // written.
            ensureSkeleton();
            Path assets = root().resolve("assets");
            // Clear only our item_skins subtree.
            ArmorMeshPack.PackFiles.deleteOwnedSubtrees(assets, "item_skins");

            int written = 0;
            int skipped = 0;
            for (WeaponMapping m : concreteWeapons) {
                // Checked before trailFileContent, so wildcard targets count as neither written
                // nor skipped.
                if (m.target().indexOf('*') >= 0) {
                    continue; // wildcard target — per-id trails only
                }
                String json = trailFileContent(m, autoTrails);
                if (json == null) {
                    skipped++; // nothing to emit for this weapon
                    continue;
                }
                // target is "<namespace>:<path>".
                int colon = m.target().indexOf(':');
                // Rejects a missing colon (-1), an empty namespace (0) and an empty path (last
                // char). indexOf finds the first colon, so "a:b:c" gives namespace "a" and path
                // "b:c". Example: "minecraft:iron_sword" becomes
                // assets/minecraft/item_skins/iron_sword.json.
                if (colon <= 0 || colon == m.target().length() - 1) {
                    skipped++;
                    continue;
                }
                String ns = m.target().substring(0, colon);
                String path = m.target().substring(colon + 1);
                Path file = assets.resolve(ns).resolve("item_skins").resolve(path + ".json");
                // Targets may come from a server; never write outside the pack's assets folder.
                if (!file.normalize().startsWith(assets.normalize())) {
                    skipped++;
                    continue;
                }
                // A failed write is only logged. That weapon counts in neither written nor
                // skipped, and the loop continues.
                try {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, json, StandardCharsets.UTF_8);
                    written++;
                } catch (IOException e) {
                    LOGGER.warn("BelroNex could not write trail skin for {}: {}", m.target(), e.getMessage());
                }
            }
            // skipped also includes targets rejected for their format or their path, not only
            // weapons without a template.
            LOGGER.info("BelroNex trail pack regenerated: {} skin(s) written, {} without a trail template",
                    written, skipped);
        } catch (Throwable t) {
            LOGGER.warn("BelroNex trail pack regeneration failed (trails may be missing)", t);
        }
    }

    /**
     * Canonical signature of the pack so the client can detect a changed generation. It lists every
     * generated file as "{relative path}={crc32}" (sorted); the crcs avoid disk timestamps,
     * so the same pack produces the same signature.
     */
    public static String signature() {
        Path assets = root().resolve("assets");
        // A pack with no assets folder always yields the same fixed value.
        if (!Files.isDirectory(assets)) {
            return "empty";
        }
        try (Stream<Path> walk = Files.walk(assets)) {
            List<String> entries = new ArrayList<>();
            walk.filter(Files::isRegularFile).forEach(p -> {
                try {
                    CRC32 crc = new CRC32();
                    crc.update(Files.readAllBytes(p));
                    // Backslashes become '/' so the same file gives the same key on every OS.
                    entries.add(assets.relativize(p).toString().replace('\\', '/') + "=" + crc.getValue());
                } catch (IOException e) {
                    // The file is still listed, so its presence alone still changes the signature.
                    entries.add(assets.relativize(p).toString().replace('\\', '/') + "=unreadable");
                }
            });
            // Sorting matters because Files.walk order is unspecified. Without it, identical packs
            // could produce different signatures.
            Collections.sort(entries);
            return String.join("\n", entries);
        } catch (IOException e) {
            // nanoTime makes the value differ from any earlier one, so a failed walk always
            // compares as changed.
            return "unknown:" + System.nanoTime();
        }
    }

    /**
     * The item-skin JSON content for one weapon mapping, or {@code null} when nothing should be
     * emitted. Decides the trail from the weapon's resolved mode: CUSTOM →
     * its override JSON; DISABLED → nothing; otherwise the weapon gets its per-type
     * trail when auto-trails is on, or nothing when its type has no template.
     */
    private static String trailFileContent(WeaponMapping m, boolean autoTrails) {
        switch (m.trailMode()) {
            case CUSTOM:
                // The override JSON is inserted verbatim and is not parsed here.
                return "{\"trail\":" + m.trailJson() + "}";
            case DISABLED:
                return null;
            default:
                // With auto-trails off, only CUSTOM weapons produce a file.
                if (!autoTrails) {
                    return null;
                }
                // "epicfight:longsword" -> "longsword" -> per-type trail.
                String preset = m.preset();
                int colon = preset.indexOf(':');
                String typePath = colon >= 0 ? preset.substring(colon + 1) : preset;
                // A type with no template returns null, and regenerate counts it as skipped.
                return TYPE_TRAILS.get(typePath);
        }
    }
}
