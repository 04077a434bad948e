package net.minecraft.util.profiling;

/** Stand-in for Minecraft's profiler; the example records nothing. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() { };
}
