package example;

import com.belronex.BelroNex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.provider.EntityPatchProvider;
import yesman.epicfight.world.capabilities.provider.ItemCapabilityProvider;

/**
 * Example host for Forge 1.20.1: plays the loader's and the game's part over the stand-ins, in
 * their order, on a game folder (see {@link GameFolder}), then prints the summary.
 * Usage: {@code <game folder> [--server] [--dev]}.
 */
public final class ForgeHost {

    private ForgeHost() {}

    public static void main(String[] args) throws IOException {
        GameFolder.main(args, ForgeHost::run);
    }

    public static List<String> run(Path dir, boolean dedicated, boolean dev) throws IOException {
        GameFolder game = new GameFolder(dir);
        FMLPaths.setGameDir(dir);
        FMLEnvironment.dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        FMLEnvironment.production = !dev;
        if (game.epicFight() != null) ModList.get().add("epicfight", game.epicFight());
        game.fillRegistries();
        game.patches().keySet().forEach(id -> EntityPatchProvider.register(id, entity -> () -> new EntityPatch<>(id)));
        Minecraft minecraft = dedicated ? null : game.startClient();

        new BelroNex();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        if (!dedicated) modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, game::addPackSource));
        game.loadDatapacks(MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners());
        MinecraftServer server = GameFolder.startServer(dedicated);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.join(server)));
        // /reload
        game.loadDatapacks(MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners());
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), null));

        List<String> lines = new ArrayList<>();
        EntityPatchProvider.customPatches().forEach((type, patch) -> lines.add("entity " + GameFolder.idOf(type)
                + " -> " + patch.apply(null).get().kind()
                + (ClientEngine.getInstance().renderEngine.customRenderers().containsKey(type) ? " renderer" : "")));
        ItemCapabilityProvider.all().forEach((item, capability) -> lines.add("weapon " + GameFolder.idOf(item)
                + " -> " + capability.weaponType() + " " + capability.attributes()));
        lines.addAll(game.summaryTail(minecraft));
        return lines;
    }
}
