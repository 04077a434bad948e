package net.minecraft.network.codec;

/** Stand-in for Minecraft's stream codec: writes a value into a buffer and reads it back. */
public interface StreamCodec<B, V> {

    void encode(B buffer, V value);

    V decode(B buffer);

    /** A codec from an instance method that writes the value and a function that reads one. */
    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, V value) { encoder.encode(value, buffer); }

            @Override
            public V decode(B buffer) { return decoder.decode(buffer); }
        };
    }

    @FunctionalInterface
    interface StreamMemberEncoder<B, V> {
        void encode(V value, B buffer);
    }

    @FunctionalInterface
    interface StreamDecoder<B, V> {
        V decode(B buffer);
    }
}
