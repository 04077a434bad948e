/*
 * Starts the mod on NeoForge. It registers the Epic Fight backend into a registry owned by this
 * instance, then subscribes loading-time listeners on the mod bus and runtime listeners on the
 * game bus. Mapping files in the config mappings folder are re-read and applied to the backends
 * when the server is about to start and again after every full datapack sync; that sync then
 * broadcasts to all players, and each player is also sent data on login. On the client, the config
 * folder, mappings and trail skins are prepared in the constructor, so the trail resource pack can
 * be registered from them later.
 */
package com.belronex.neoforge;

import com.belronex.core.backend.BackendRegistry;
import com.belronex.core.backend.CompatBackend;
import com.belronex.core.parse.MappingParser;
import com.belronex.neoforge.backend.epicfight.EpicFightSupport;
import com.belronex.neoforge.load.BelroNexSettings;
import com.belronex.neoforge.load.MappingPipeline;
import com.belronex.neoforge.load.TrailSkinPack;
import com.belronex.neoforge.net.BelroNexNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(BelroNexNeoForge.MODID)
public final class BelroNexNeoForge {

    public static final String MODID = "belronex";

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    /**
     * Relative to the loader's config directory, so configMappingsDir resolves it to a
     * belronex/mappings folder under that directory.
     */
    private static final String MAPPINGS_SUBDIR = "belronex/mappings";

    /**
     * Owned by this instance and handed to MappingPipeline.applyAll on each apply pass; backends()
     * and backendRegistry() expose it.
     */
    private final BackendRegistry backends = new BackendRegistry();

    /**
     * Set in the constructor. Until then backendRegistry() cannot reach the real registry and
     * falls back to a fresh one.
     */
    private static BelroNexNeoForge instance;

    /**
     * Dev-only test mapping. Only registered when
     * {@code FMLEnvironment.production == false}.
     */
    private static final String DEV_TEST_MAPPING = "{\n"
            + "  \"format\": 1,\n"
            + "  \"backend\": \"epicfight\",\n"
            + "  \"entities\": [\n"
            + "    { \"target\": \"minecraft:husk\", \"preset\": \"epicfight:zombie\", \"priority\": 0 }\n"
            + "  ],\n"
            + "  \"weapons\": [\n"
            + "    { \"target\": \"minecraft:stick\", \"preset\": \"epicfight:greatsword\" }\n"
            + "  ]\n"
            + "}\n";

    /**
     * Written by ensureConfigLayout as a template whose file name ends in .disabled, and only when
     * that file does not already exist, so user edits to it are never overwritten.
     */
    private static final String EXAMPLE_MAPPING = "{\n"
            + "  \"format\": 1,\n"
            + "  \"backend\": \"epicfight\",\n"
            + "  \"weapons\": [\n"
            + "    { \"target\": \"simplyswords:iron_claymore\", \"preset\": \"epicfight:greatsword\" }\n"
            + "  ]\n"
            + "}\n";

    /**
     * The loader supplies the mod event bus. Setup, pack-finder and payload-registration listeners
     * go there, while reload, server, sync and login listeners go on the global game bus.
     */
    public BelroNexNeoForge(IEventBus modEventBus) {
        instance = this;

        LOGGER.info("BelroNex (NeoForge) starting up. Epic Fight loaded: {}",
                ModList.get().isLoaded(EpicFightSupport.EPICFIGHT_MODID));

        // Registered whether or not Epic Fight is present. The backend reports that through
        // isAvailable, and its apply methods return a failure result when it is absent.
        final CompatBackend efBackend = EpicFightSupport.createBackend();
        backends.register(efBackend);
        LOGGER.info("Registered backend '{}' (available={})", efBackend.id(), efBackend.isAvailable());

        modEventBus.addListener(this::onCommonSetup);
        modEventBus.addListener(this::onAddPackFinders);
        modEventBus.addListener(BelroNexNetwork::onRegisterPayloads);

        NeoForge.EVENT_BUS.addListener(this::onAddReloadListener);
        NeoForge.EVENT_BUS.addListener(this::onServerAboutToStart);
        // LOWEST: run after the other datapack-sync listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::onDatapackSync);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);

        // Done here rather than in a later event so the mappings and trail skins already exist
        // when onAddPackFinders builds the pack that serves them.
        if (FMLEnvironment.dist.isClient()) {
            ensureConfigLayout();
            MappingPipeline.reloadConfig(configMappingsDir());
            // Regenerate trail skins early, before the trail pack is registered.
            MappingPipeline.regenerateTrailSkinsEarly();
        }
    }

    /**
     * Registers the built-in client resource pack that carries the generated
     * trail textures.
     */
    private void onAddPackFinders(final AddPackFindersEvent event) {
        // Server data packs and dedicated servers add nothing. Only the client resource-pack scan
        // on a client dist gets the trail pack.
        if (event.getPackType() != PackType.CLIENT_RESOURCES || !FMLEnvironment.dist.isClient()) {
            return;
        }
        // Called before the repository source is added, and so ahead of readMetaAndCreate reading
        // pack metadata from TrailSkinPack.root().
        TrailSkinPack.ensureSkeleton();
        event.addRepositorySource(consumer -> {
            PackLocationInfo info = new PackLocationInfo(
                    TrailSkinPack.PACK_ID,
                    Component.literal("BelroNex Trails"),
                    PackSource.BUILT_IN,
                    Optional.empty());
            // Both open methods serve the same folder. The metadata passed to openFull is not
            // used, so no overlays are applied.
            Pack.ResourcesSupplier supplier = new Pack.ResourcesSupplier() {
                @Override
                public PackResources openPrimary(PackLocationInfo loc) {
                    return new PathPackResources(loc, TrailSkinPack.root());
                }

                @Override
                public PackResources openFull(PackLocationInfo loc, Pack.Metadata md) {
                    return new PathPackResources(loc, TrailSkinPack.root());
                }
            };
            // The selection config marks the pack as required and places it at the bottom of the
            // pack order, without a fixed position. A null result is only logged: the pack is not
            // offered and trails are absent, but pack loading continues.
            Pack pack = Pack.readMetaAndCreate(
                    info, supplier, PackType.CLIENT_RESOURCES,
                    new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
            if (pack != null) {
                consumer.accept(pack);
            } else {
                LOGGER.warn("BelroNex trail resource pack could not be created (trails disabled)");
            }
        });
    }

    public BackendRegistry backends() {
        return backends;
    }

    /**
     * For static callers without the mod instance. Before construction it returns a new empty
     * registry on every call, so anything registered into that result is not kept.
     */
    public static BackendRegistry backendRegistry() {
        return instance != null ? instance.backends : new BackendRegistry();
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the layout step on the main thread after the parallel setup phase.
        event.enqueueWork(() -> {
            ensureConfigLayout();
        });
        // The embedded test mapping is installed only outside production. In production no builtin
        // results are set here.
        if (!FMLEnvironment.production) {
            MappingPipeline.setBuiltinResults(List.of(MappingParser.parse(DEV_TEST_MAPPING, "builtin:dev")));
            LOGGER.info("[dev] BelroNex embedded test mapping installed (husk->zombie, stick->greatsword).");
        }
    }

    /**
     * Safe to call repeatedly, and it is called from the client constructor, common setup and
     * server start. createDirectories accepts existing folders and the template is written only
     * when missing. Any IOException is logged, not rethrown, so startup continues without the
     * layout.
     */
    private void ensureConfigLayout() {
        try {
            Path mappingsDir = configMappingsDir();
            Files.createDirectories(mappingsDir);

            Path example = mappingsDir.resolve("_example.json.disabled");
            if (!Files.exists(example)) {
                Files.writeString(example, EXAMPLE_MAPPING, StandardCharsets.UTF_8);
                LOGGER.info("Wrote example mapping template: {}", example);
            }
            BelroNexSettings.ensureExists();
        } catch (IOException e) {
            LOGGER.warn("Failed to prepare BelroNex config layout", e);
        }
    }

    private static Path configMappingsDir() {
        return FMLPaths.CONFIGDIR.get().resolve(MAPPINGS_SUBDIR);
    }

    private void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener(new MappingPipeline.ReloadListener());
    }

    /**
     * The order is fixed: create the layout, re-read the mapping files, then apply them, so the
     * server starts with the current files rather than whatever was loaded earlier.
     */
    private void onServerAboutToStart(ServerAboutToStartEvent event) {
        ensureConfigLayout();
        MappingPipeline.reloadConfig(configMappingsDir());
        MappingPipeline.applyAll(backends);
    }

    /**
     * A full sync happens for example after a data reload. The files are re-read and re-applied so
     * mapping edits take effect without a restart.
     */
    private void onDatapackSync(OnDatapackSyncEvent event) {
        if (event.getPlayer() != null) {
            // Only react to a full sync, not one for a single player.
            return;
        }
        MappingPipeline.reloadConfig(configMappingsDir());
        MappingPipeline.applyAll(backends);
        // Sent only after applyAll, so every connected player receives the outcome of this
        // re-application.
        BelroNexNetwork.sendToAll(event.getPlayerList().getServer());
    }

    /**
     * The pattern check limits sending to server-side players and skips any other entity this
     * event carries.
     */
    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            BelroNexNetwork.sendTo(p);
        }
    }
}
