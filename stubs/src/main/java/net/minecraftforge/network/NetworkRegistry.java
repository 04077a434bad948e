package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Stand-in for Forge's network channel registry. */
public final class NetworkRegistry {

    /** The version a peer reports for a channel it does not have. */
    public static final String ABSENT = "ABSENT";

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        return new SimpleChannel(name);
    }

    /** Accepts a peer with this version, or one without the channel. */
    public static Predicate<String> acceptMissingOr(String version) {
        return v -> ABSENT.equals(v) || version.equals(v);
    }
}
