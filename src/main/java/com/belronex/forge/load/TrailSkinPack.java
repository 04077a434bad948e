package com.belronex.forge.load;

import com.belronex.core.model.WeaponMapping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local resource pack that generated trail skins are written into.
 *
 * <p>Epic Fight reads weapon trails from an item skin JSON, so a skin file holding a "trail" block
 * is generated per weapon. The folder is a normal resource pack under
 * {@code config/belronex/generated_resources}. Its {@code assets/<ns>/item_skins} subtrees are
 * rebuilt from scratch on every regeneration, so stale skins never outlive their mapping; other
 * folders inside the pack are left alone.
 */
public final class TrailSkinPack {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");
    public static final String PACK_ID = "belronex_trails";

    private static final int PACK_FORMAT = 15;

    /** Default Epic Fight trail templates per preset type, keyed by the preset's path. */
    private static final Map<String, String> TYPE_TRAILS = Map.of(
            "greatsword", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,-0.24,-1.8],\"lifetime\":6,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "longsword", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,0.2,-1.5],\"lifetime\":4,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "dagger", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,0.1,-0.7],\"lifetime\":4,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "spear", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.2,-0.9],\"end_pos\":[0.0,0.25,-2.0],\"lifetime\":6,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "tachi", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,0.4,-1.75],\"lifetime\":6,\"interpolations\":4,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "uchigatana", "{\"trail\":{\"color\":[132,139,154],\"begin_pos\":[0.0,0.0,-0.2],\"end_pos\":[0.0,-0.22,-1.25],\"lifetime\":3,\"interpolations\":6,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "sword", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,0.1,-0.1],\"end_pos\":[0.0,-0.05,-0.95],\"lifetime\":4,\"interpolations\":5,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}",
            "axe", "{\"trail\":{\"color\":[216,216,216],\"begin_pos\":[0.0,-0.15,-0.35],\"end_pos\":[0.0,-0.15,-0.7],\"lifetime\":4,\"interpolations\":5,\"texture_path\":\"epicfight:textures/particle/swing_trail.png\",\"particle_type\":\"epicfight:swing_trail\"}}");

    private TrailSkinPack() {}

    /** The directory that doubles as the pack's root. */
    public static Path root() {
        // Resolved afresh from the Forge config directory on each call. Every path in this class,
        // including the signature walk, hangs off this root.
        return FMLPaths.CONFIGDIR.get().resolve("belronex/generated_resources");
    }

    /** Ensures the pack skeleton ({@code pack.mcmeta}) exists. */
    public static void ensureSkeleton() {
        try {
            Files.createDirectories(root());
            Path mcmeta = root().resolve("pack.mcmeta");
            String json = "{\"pack\":{\"description\":\"BelroNex generated resources\",\"pack_format\":" + PACK_FORMAT + "}}";
            // Overwrites pack.mcmeta on every call, so its description and pack_format always
            // match the constants in this class.
            Files.writeString(mcmeta, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("BelroNex could not prepare the trail resource pack skeleton", e);
        }
    }

    /**
     * Rebuilds the generated trail skins from scratch: every concrete weapon target with a
     * trail gets its own {@code assets/<ns>/item_skins/<path>.json} holding a "trail" block.
     *
     * <p>Every {@code assets/<ns>/item_skins} subtree on disk is deleted first, so trails that
     * are no longer configured are forgotten. Other folders in the pack are not touched.
     */
    public static void regenerate(Collection<WeaponMapping> concreteWeapons, boolean autoTrails) {
        try {
            // Runs first so the pack root and pack.mcmeta exist even when no skin gets written.
            ensureSkeleton();
            Path assets = root().resolve("assets");
            // Drop only the skin JSON subtree; leave every other folder inside this same pack alone.
            deleteGeneratedSubtrees(assets, "item_skins");
            // Pruning after the delete clears namespace folders that the delete left empty. Doing
            // it before any write means nothing written in this pass is removed.
            pruneEmptyDirs(assets);

            int written = 0;
            int skipped = 0;
            for (WeaponMapping m : concreteWeapons) {
                if (m.target().indexOf('*') >= 0) continue; // concrete targets only
                String json = trailFileContent(m, autoTrails);
                if (json == null) {
                    skipped++;
                    continue;
                }
                // The target splits at its first colon. For example, "mymod:blades/katana" is
                // filed as assets/mymod/item_skins/blades/katana.json, and the blades folder is
                // created. A missing colon (-1), a leading colon (0) or a trailing colon skips the
                // weapon.
                int colon = m.target().indexOf(':');
                if (colon <= 0 || colon == m.target().length() - 1) {
                    skipped++; // no namespace to file it under
                    continue;
                }
                String ns = m.target().substring(0, colon);
                String path = m.target().substring(colon + 1);
                Path file = assets.resolve(ns).resolve("item_skins").resolve(path + ".json");
                // Normalizing resolves ".." segments, so a target like "x:../../../a" lands
                // outside assets and is refused.
                if (!file.normalize().startsWith(assets.normalize())) {
                    skipped++; // target would escape the pack folder
                    continue;
                }
                // A failed write loses only this weapon's skin; the loop carries on with the rest.
                try {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, json, StandardCharsets.UTF_8);
                    written++;
                } catch (IOException e) {
                    LOGGER.warn("BelroNex could not write trail skin for {}: {}", m.target(), e.getMessage());
                }
            }
            LOGGER.info("BelroNex trail pack regenerated: {} skin(s) written, {} without a trail template", written, skipped);
        } catch (Throwable t) {
            LOGGER.warn("BelroNex trail pack regeneration failed (trails may be missing)", t);
        }
    }

    /**
     * The content of a skin file, by trail mode - or null when the weapon gets no skin file
     * at all (disabled, auto trails off, or no template for its preset).
     */
    private static String trailFileContent(WeaponMapping m, boolean autoTrails) {
        switch (m.trailMode()) {
            case CUSTOM -> {
                // The stored JSON is spliced in unchanged as the value of "trail"; nothing here
                // checks it.
                return "{\"trail\":" + m.trailJson() + "}";
            }
            case DISABLED -> {
                return null;
            }
            // Every other mode, NONE included, falls back to the per-type template, and only while
            // autoTrails is on.
            default -> {
                if (!autoTrails) return null;
                String preset = m.preset();
                int colon = preset.indexOf(':');
                // Only the part after the first colon is looked up, so "epicfight:tachi" finds
                // "tachi". A preset without a colon is looked up whole. An unknown type yields
                // null, so the weapon gets no file.
                String typePath = colon >= 0 ? preset.substring(colon + 1) : preset;
                return TYPE_TRAILS.get(typePath);
            }
        }
    }

    /**
     * Deletes each {@code <namespace>/<subPath>} folder (e.g. {@code item_skins}) wholly - used
     * to rebuild a generated-resource subtree from scratch without touching any other folder
     * the pack may contain.
     */
    static void deleteGeneratedSubtrees(Path assetsRoot, String relativeSubPath) {
        if (!Files.isDirectory(assetsRoot)) return;
        try (Stream<Path> namespaces = Files.list(assetsRoot)) {
            // Each namespace is handled on its own, so a failure in one doesn't stop the others.
            // Plain files at this level are ignored.
            namespaces.filter(Files::isDirectory).forEach(ns -> {
                try {
                    deleteRecursively(ns.resolve(relativeSubPath));
                } catch (IOException ignored) {
                    // best effort
                }
            });
        } catch (IOException ignored) {
            // best effort
        }
    }

    /** Removes directories below {@code assetsRoot} that are left empty. */
    static void pruneEmptyDirs(Path assetsRoot) {
        if (!Files.isDirectory(assetsRoot)) return;
        try (Stream<Path> walk = Files.walk(assetsRoot)) {
            // Reverse path order visits children before their parent. A folder whose children were
            // all just deleted is therefore seen as empty when its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                if (p.equals(assetsRoot) || !Files.isDirectory(p)) return;
                try (Stream<Path> children = Files.list(p)) {
                    if (children.findAny().isEmpty()) Files.delete(p);
                } catch (IOException ignored) {
                    // best effort
                }
            });
        } catch (IOException ignored) {
            // best effort
        }
    }

    /**
     * A content signature of the generated pack (sorted path=crc32 lines), used to decide
     * whether a resource reload is needed at all. Returns {@code "empty"} when {@code assets}
     * doesn't exist yet.
     */
    public static String signature() {
        Path assets = root().resolve("assets");
        if (!Files.isDirectory(assets)) return "empty";
        try (Stream<Path> walk = Files.walk(assets)) {
            List<String> entries = new ArrayList<>();
            walk.filter(Files::isRegularFile).forEach(p -> {
                try {
                    CRC32 crc = new CRC32();
                    crc.update(Files.readAllBytes(p));
                    // Separators become '/' so the same files give the same signature on any OS.
                    entries.add(assets.relativize(p).toString().replace('\\', '/') + "=" + crc.getValue());
                } catch (IOException e) {
                    // An unreadable file still contributes an entry, so its appearing or vanishing
                    // changes the signature.
                    entries.add(assets.relativize(p).toString().replace('\\', '/') + "=unreadable");
                }
            });
            // Files.walk gives no ordering guarantee; sorting makes equal trees produce equal
            // strings.
            Collections.sort(entries);
            return String.join("\n", entries);
        } catch (IOException e) {
            return "unknown:" + System.nanoTime(); // unknown state - always differs, forcing a reload
        }
    }

    private static void deleteRecursively(Path dir) throws IOException {
        // A missing folder is a no-op, so namespaces without item_skins are fine.
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes files before the directories holding them. A delete that fails
            // is skipped and leaves its parents in place.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException ignored) {
                    // best effort
                }
            });
        }
    }
}
