/*
 * Starts the mod: it registers the Epic Fight backend in a per-instance registry, opens the
 * network channel, and hooks the mod-bus and Forge-bus events. Mapping files under
 * config/belronex/mappings are read through MappingPipeline at three points: in the constructor on
 * the client, before the server starts, and on each global datapack sync. On the server, each read
 * is followed by applyAll against the same registry. After a global sync the result goes to all
 * players and held weapon stacks are refreshed, while a joining player gets one packet. On the
 * client it also adds a bottom-position resource pack for trail skins.
 */
package com.belronex;

import com.belronex.core.backend.BackendRegistry;
import com.belronex.core.backend.CompatBackend;
import com.belronex.core.parse.MappingParser;
import com.belronex.forge.backend.epicfight.EpicFightSupport;
import com.belronex.forge.load.BelroNexSettings;
import com.belronex.forge.load.MappingPipeline;
import com.belronex.forge.load.StackRefresh;
import com.belronex.forge.load.TrailSkinPack;
import com.belronex.forge.net.BelroNexNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(BelroNex.MODID)
public final class BelroNex {
    public static final String MODID = "belronex";
    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");
    /**
     * Resolved against the Forge config directory by configMappingsDir, so every reader and writer
     * uses the same folder.
     */
    private static final String MAPPINGS_SUBDIR = "belronex/mappings";

    private final BackendRegistry backends = new BackendRegistry();
    /**
     * Set by the constructor so that static callers can reach the live registry through
     * backendRegistry.
     */
    private static BelroNex instance;

    public BelroNex() {
        instance = this;
        LOGGER.info("BelroNex starting up. Epic Fight loaded: {}", EpicFightSupport.isEpicFightLoaded());

        // Registered even when Epic Fight is absent; the backend then returns a failure for each
        // mapping instead of touching Epic Fight classes.
        CompatBackend efBackend = EpicFightSupport.createBackend();
        backends.register(efBackend);
        LOGGER.info("Registered backend '{}' (available={})", efBackend.id(), efBackend.isAvailable());

        // Network channel for server→client sync.
        BelroNexNetwork.register();

        // Mod-bus listeners cover setup and pack discovery, and Forge-bus listeners cover server
        // and player events.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::onCommonSetup);
        modBus.addListener(this::onAddPackFinders);
        MinecraftForge.EVENT_BUS.addListener(this::onAddReloadListener);
        MinecraftForge.EVENT_BUS.addListener(this::onServerAboutToStart);
        // Runs after the other datapack sync listeners.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::onDatapackSync);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        // Client only: load the config early and write the trail skins before the trail pack is discovered.
        if (FMLEnvironment.dist.isClient()) {
            // Runs first so the mappings directory exists before reloadConfig reads it.
            ensureConfigLayout();
            MappingPipeline.reloadConfig(configMappingsDir());
            MappingPipeline.regenerateTrailSkinsEarly();
        }
    }

    private void onAddPackFinders(AddPackFindersEvent event) {
        // This event fires for both client resources and server data, and only the
        // client-resources pass adds the trail pack.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        if (!FMLEnvironment.dist.isClient()) return; // client-only resources
        // Prepared before the source is added; the lambda below reads TrailSkinPack.root() only
        // when the repository scans for packs.
        TrailSkinPack.ensureSkeleton();
        event.addRepositorySource(consumer -> {
            // The factory may return null; guard before adding the pack.
            Pack pack = Pack.m_245429_(
                    TrailSkinPack.PACK_ID,
                    Component.m_237113_("BelroNex Trails"),
                    true,
                    id -> new PathPackResources(id, TrailSkinPack.root(), true),
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.BOTTOM,
                    PackSource.f_10528_);
            if (pack != null) consumer.accept(pack);
            else LOGGER.warn("BelroNex trail resource pack could not be created (trails disabled)");
        });
    }

    public BackendRegistry backends() {
        return backends;
    }

    public static BackendRegistry backendRegistry() {
        // Before the mod is constructed, each call returns a new empty registry, so anything
        // registered on it is not kept.
        return instance != null ? instance.backends : new BackendRegistry();
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers this to the main thread. On the client it already ran in the
        // constructor, and running it again does not overwrite an existing example file.
        event.enqueueWork(this::ensureConfigLayout);
        // Dev-only embedded test mapping; skipped in production.
        if (!FMLEnvironment.production) {
            // Replaces the builtin result list with this single parsed mapping, labelled
            // builtin:dev as its source.
            MappingPipeline.setBuiltinResults(List.of(MappingParser.parse(
                            DEV_TEST_MAPPING, "builtin:dev")));
            LOGGER.info("[dev] BelroNex embedded test mapping installed (husk->zombie, stick->greatsword).");
        }
    }

    // ---- dev builtin test mapping ----
    private static final String DEV_TEST_MAPPING = """
            {
              "format": 1,
              "backend": "epicfight",
              "entities": [
                { "target": "minecraft:husk", "preset": "epicfight:zombie", "priority": 0 }
              ],
              "weapons": [
                { "target": "minecraft:stick", "preset": "epicfight:greatsword" }
              ]
            }
            """;

    /** Example template written to config/belronex/mappings/ on first run. */
    private static final String EXAMPLE_MAPPING = """
            {
              "format": 1,
              "backend": "epicfight",
              "entities": [
                { "target": "cataclysm:ignis", "preset": "epicfight:wither", "priority": 0 }
              ],
              "weapons": [
                { "target": "cataclysm:the_incinerator", "preset": "epicfight:greatsword" }
              ]
            }
            """;

    /**
     * Can be repeated safely: createDirectories accepts an existing tree, and the example is
     * written only when absent, so user edits survive. Any IOException, including one from
     * BelroNexSettings.ensureExists, is logged instead of thrown, so startup continues without the
     * folder.
     */
    private void ensureConfigLayout() {
        try {
            Path mappingsDir = configMappingsDir();
            Files.createDirectories(mappingsDir);
            // Written with a .disabled suffix so it is not loaded; rename to _example.json to use it.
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

    private void onAddReloadListener(final AddReloadListenerEvent event) {
        // A new listener is added each time Forge collects reload listeners, that is, on every
        // load of server data.
        event.addListener(new MappingPipeline.ReloadListener());
    }

    private void onServerAboutToStart(final ServerAboutToStartEvent event) {
        // Re-read the config dir and apply.
        ensureConfigLayout();
        // Reading before applying means applyAll works on the files as they are at startup, not on
        // the client's early read.
        MappingPipeline.reloadConfig(configMappingsDir());
        MappingPipeline.applyAll(backends);
    }

    /** Re-apply the mappings on datapack sync. */
    private void onDatapackSync(final OnDatapackSyncEvent event) {
        // Only the global sync (null player); joining players are synced in onPlayerLoggedIn.
        if (event.getPlayer() != null) return;
        // Re-reading here makes mapping edits take effect on a datapack reload without a restart.
        MappingPipeline.reloadConfig(configMappingsDir());
        MappingPipeline.applyAll(backends);
        var server = event.getPlayerList().m_7873_();
        // Sent after applyAll, so clients receive the newly applied state and not the previous
        // one.
        BelroNexNetwork.sendToAll(server);
        // Refresh held weapon stacks so they pick up their rebound capabilities.
        StackRefresh.refreshOnlinePlayers(server,
                MappingPipeline.itemsOf(MappingPipeline.lastApplied().allWeapons()));
    }

    /** Sync packet to a joining player. */
    private void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        // Nothing is reloaded or applied here; the joining player receives the state from the last
        // server start or global sync.
        if (event.getEntity() instanceof ServerPlayer player) {
            BelroNexNetwork.sendTo(player);
        }
    }
}
