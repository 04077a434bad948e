package net.neoforged.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforgespi.language.IModFileInfo;

/** Stand-in for NeoForge's list of loaded mods; a mod file is a folder here. */
public final class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Map<String, IModFileInfo> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /** The loader adds each mod it loads, with the folder holding its files. */
    public void add(String modId, Path root) {
        mods.put(modId, () -> parts -> root.resolve(String.join("/", parts)));
    }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public IModFileInfo getModFileById(String modId) { return mods.get(modId); }
}
