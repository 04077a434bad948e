package net.minecraft.world.item;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's armor material: its name (1.20, called by SRG name on Forge) and its
 * texture layers (1.21, NeoForge).
 */
public final class ArmorMaterial {

    private final String name;
    private final List<Layer> layers;

    public ArmorMaterial(String name, List<Layer> layers) {
        this.name = name;
        this.layers = List.copyOf(layers);
    }

    /** getName. */
    public String m_6082_() { return name; }

    public List<Layer> layers() { return layers; }

    /** One texture layer; its files follow the armor texture layout both loaders use. */
    public record Layer(ResourceLocation assetName) {
        /** {@code <ns>:textures/models/armor/<path>_layer_<1|2>.png}; layer 2 is the inner (leggings) one. */
        public ResourceLocation texture(boolean inner) {
            return new ResourceLocation(assetName.getNamespace(),
                    "textures/models/armor/" + assetName.getPath() + "_layer_" + (inner ? 2 : 1) + ".png");
        }
    }
}
