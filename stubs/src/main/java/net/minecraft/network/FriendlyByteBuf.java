/*
 * Unlike the game's class, which extends ByteBuf itself, this one only wraps a ByteBuf and offers
 * just varints, UTF-8 strings and booleans.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Minecraft's packet buffer over netty's {@link ByteBuf}: varints (7 bits a byte,
 * high bit = more) and UTF-8 strings prefixed by their byte length. SRG-named members serve Forge,
 * plain ones NeoForge.
 */
public class FriendlyByteBuf {

    private static final int DEFAULT_MAX_STRING = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** writeVarInt. */
    public FriendlyByteBuf m_130130_(int value) { return writeVarInt(value); }

    /** readVarInt. */
    public int m_130242_() { return readVarInt(); }

    /** writeUtf. */
    public FriendlyByteBuf m_130070_(String value) { return writeUtf(value); }

    /** writeUtf with a maximum length. */
    public FriendlyByteBuf m_130072_(String value, int maxLength) { return writeUtf(value, maxLength); }

    /** readUtf. */
    public String m_130277_() { return readUtf(); }

    /** readUtf with a maximum length. */
    public String m_130136_(int maxLength) { return readUtf(maxLength); }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String value) { return writeUtf(value, DEFAULT_MAX_STRING); }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        // Too long a string throws IllegalArgumentException here, where the game throws netty's
        // EncoderException.
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() { return readUtf(DEFAULT_MAX_STRING); }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // A bad length throws IllegalStateException here, where the game throws netty's
        // DecoderException.
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("The received string length " + length + " is out of bounds");
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string is longer than " + maxLength);
        }
        return value;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() { return source.readBoolean(); }

    public int readableBytes() { return source.readableBytes(); }
}
