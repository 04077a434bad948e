/*
 * Sets the game folder, dist and production flag, then fills the registries and entity patches
 * before BelroNex's constructor sees the mod bus. Datapacks load twice: once before the player
 * joins, and again as a /reload followed by a sync with a null player. The result lists each
 * custom entity patch, then each item capability, then the folder's summary tail.
 */
package example;

import com.belronex.neoforge.BelroNexNeoForge;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.provider.CommonEntityPatchProvider;
import yesman.epicfight.world.capabilities.provider.CommonItemCapabilityProvider;

/**
 * Example host for NeoForge 1.21: plays the loader's and the game's part over the stand-ins and
 * the real NeoForge event bus, in their order, on a game folder (see {@link GameFolder}), then
 * prints the summary. Usage: {@code <game folder> [--server] [--dev]}.
 */
public final class NeoForgeHost {

    private NeoForgeHost() {}

    public static void main(String[] args) throws IOException {
        GameFolder.main(args, NeoForgeHost::run);
    }

    public static List<String> run(Path dir, boolean dedicated, boolean dev) throws IOException {
        GameFolder game = new GameFolder(dir);
        FMLPaths.setGameDir(dir);
        FMLEnvironment.dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        FMLEnvironment.production = !dev;
        if (game.epicFight() != null) ModList.get().add("epicfight", game.epicFight());
        game.fillRegistries();
        game.patches().keySet().forEach(id -> CommonEntityPatchProvider.INSTANCE.register(id, entity -> new EntityPatch<>(id)));
        Minecraft minecraft = dedicated ? null : game.startClient();

        IEventBus modBus = BusBuilder.builder().build();
        new BelroNexNeoForge(modBus);
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        modBus.post(new RegisterPayloadHandlersEvent());
        if (!dedicated) modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, game::addPackSource));
        game.loadDatapacks(NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners());
        MinecraftServer server = GameFolder.startServer(dedicated);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.join(server)));
        // /reload
        game.loadDatapacks(NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners());
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), null));

        List<String> lines = new ArrayList<>();
        CommonEntityPatchProvider.INSTANCE.customPatches().forEach((type, patch) -> lines.add("entity "
                + GameFolder.idOf(type) + " -> " + patch.apply(null).kind()
                + (RenderEngine.getInstance().customRenderers().containsKey(type) ? " renderer" : "")));
        CommonItemCapabilityProvider.INSTANCE.all().forEach((item, capability) -> lines.add("weapon "
                + GameFolder.idOf(item) + " -> " + capability.weaponType() + " " + capability.attributes()));
        lines.addAll(game.summaryTail(minecraft));
        return lines;
    }
}
