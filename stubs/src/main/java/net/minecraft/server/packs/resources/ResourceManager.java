package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's resource manager over a list of pack folders, each holding
 * {@code <namespace>/<path>} files (an {@code assets} or {@code data} folder). The first folder
 * in the list that has a file serves it. The list is asked anew on each lookup, so packs added
 * later are seen.
 */
public final class ResourceManager {

    private final Supplier<List<Path>> roots;

    public ResourceManager(Supplier<List<Path>> roots) { this.roots = roots; }

    /** getResource. */
    public Optional<Resource> m_213713_(ResourceLocation id) { return getResource(id); }

    /** open. */
    public InputStream m_215595_(ResourceLocation id) throws IOException { return open(id); }

    public Optional<Resource> getResource(ResourceLocation id) {
        return roots.get().stream().map(r -> r.resolve(id.getNamespace()).resolve(id.getPath()))
                .filter(Files::isRegularFile).findFirst().map(Resource::new);
    }

    public InputStream open(ResourceLocation id) throws IOException {
        Optional<Resource> resource = getResource(id);
        if (resource.isEmpty()) throw new FileNotFoundException(id.toString());
        return resource.get().open();
    }

    /** Every file under {@code <namespace>/<directory>} whose id passes the filter, by id. */
    public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path root : roots.get()) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                    Path dir = ns.resolve(directory);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                            ResourceLocation id = ResourceLocation.tryParse(ns.getFileName() + ":"
                                    + ns.relativize(f).toString().replace('\\', '/'));
                            if (id != null && filter.test(id)) found.putIfAbsent(id, new Resource(f));
                        }
                    }
                }
            } catch (IOException e) {
                // an unreadable pack serves nothing
            }
        }
        return found;
    }
}
