package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's JSON reload listener: on each reload it reads every
 * {@code <namespace>/<directory>/**.json} file as JSON, keyed {@code <namespace>:<path without .json>},
 * logs and leaves out a file that is no JSON, and hands the rest to {@link #apply}.
 */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager,
                                  ProfilerFiller profiler);

    @Override
    public final void onReload(ResourceManager resourceManager) {
        Map<ResourceLocation, JsonElement> files = new TreeMap<>();
        resourceManager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = new ResourceLocation(file.getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (json == null) throw new IOException("empty file");
                files.put(id, json);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        // Applies at once with an empty profiler, unlike the game's listener, which reads files on
        // a background executor and then applies them on the main thread.
        apply(files, resourceManager, ProfilerFiller.EMPTY);
    }
}
