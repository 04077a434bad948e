package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

/**
 * Stand-in for a pack in the pack repository. A pack is only created when its {@code pack.mcmeta}
 * can be read and names a {@code pack_format}; otherwise the factories give null, as the game's do.
 */
public final class Pack {

    private final String id;
    private final Supplier<PackResources> resources;

    private Pack(String id, Supplier<PackResources> resources) {
        this.id = id;
        this.resources = resources;
    }

    public String getId() { return id; }

    public PackResources open() { return resources.get(); }

    /** readMetaAndCreate, 1.20 form (Forge): the resources come from the pack id. */
    public static Pack m_245429_(String id, Component title, boolean required, Function<String, PackResources> resources,
                                 PackType type, Position position, PackSource source) {
        return readMetadata(resources.apply(id)) == null ? null : new Pack(id, () -> resources.apply(id));
    }

    /** 1.21 form (NeoForge). */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selection) {
        Metadata metadata = readMetadata(resources.openPrimary(location));
        return metadata == null ? null : new Pack(location.id(), () -> resources.openFull(location, metadata));
    }

    private static Metadata readMetadata(PackResources resources) {
        try {
            JsonObject pack = JsonParser.parseString(Files.readString(resources.root().resolve("pack.mcmeta"),
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            return new Metadata(Component.literal(pack.get("description").getAsString()),
                    pack.get("pack_format").getAsInt());
        } catch (Exception e) {
            return null;
        }
    }

    public enum Position { TOP, BOTTOM }

    /** A pack's metadata from its pack.mcmeta. */
    public record Metadata(Component description, int packFormat) {
    }

    /** Opens a pack's resources (1.21). */
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}
