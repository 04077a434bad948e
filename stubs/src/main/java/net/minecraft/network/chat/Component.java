package net.minecraft.network.chat;

/** Stand-in for Minecraft's text component: plain literal text. */
public final class Component {

    private final String text;

    private Component(String text) { this.text = text; }

    /** literal. */
    public static Component m_237113_(String text) { return literal(text); }

    public static Component literal(String text) { return new Component(text); }

    @Override
    public String toString() { return text; }
}
