package com.belronex.neoforge.net;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.TrailMode;
import com.belronex.core.model.WeaponMapping;
import com.belronex.neoforge.load.AppliedMappings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client payload carrying one chunk of the server's resolved mappings.
 *
 * <h3>Chunking</h3>
 * The mapping tables can be large, so they are split into size/entry-bounded parts, each sent as
 * its own packet with its {@code index} and the {@code total} count. Every chunk carries its
 * entity and weapon mappings keyed by backend id plus its armor mappings; the client applies each
 * chunk and accumulates, regenerating the client pack only on the LAST chunk.
 *
 * <p>Encoding is hand-written with varints (counts, priorities and enum ordinals).
 */
public record SyncMappingsPayload(AppliedMappings mappings, int index, int total) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SyncMappingsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("belronex", "sync"));

    /**
     * ofMember pairs the instance write with the static read. Both must keep the same field order.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncMappingsPayload> STREAM_CODEC =
            StreamCodec.ofMember(SyncMappingsPayload::write, SyncMappingsPayload::read);

    /** Trail-JSON length cap. */
    private static final int MAX_TRAIL_JSON = 32_767;

    /** @return true when this is the first chunk of the sync (the client resets its state). */
    public boolean isFirst() {
        // Any index of 0 or below counts as first.
        return index <= 0;
    }

    /** @return true when this is the last chunk (the client regenerates its pack now). */
    public boolean isLast() {
        // With total 1 (or 0), the only chunk is both first and last. With total 3, index 2 is
        // last.
        return index >= total - 1;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(index);
        buf.writeVarInt(total);

        // ── entity and weapon mappings, keyed by backend id ─────
        buf.writeVarInt(mappings.entities().size());
        mappings.entities().forEach((backendId, list) -> {
            buf.writeUtf(backendId);
            buf.writeVarInt(list.size());
            for (EntityMapping e : list) {
                buf.writeUtf(e.target());
                buf.writeUtf(e.preset());
                buf.writeVarInt(e.priority());
            }
        });

        buf.writeVarInt(mappings.weapons().size());
        mappings.weapons().forEach((backendId, list) -> {
            buf.writeUtf(backendId);
            buf.writeVarInt(list.size());
            for (WeaponMapping w : list) {
                buf.writeUtf(w.target());
                buf.writeUtf(w.preset());
                buf.writeVarInt(w.priority());
                buf.writeVarInt(w.params().size());
                w.params().forEach((k, v) -> {
                    buf.writeUtf(k);
                    buf.writeUtf(v);
                });
                // Sent as an ordinal, so both sides need TrailMode constants in the same order.
                buf.writeVarInt(w.trailMode().ordinal());
                // trailJson is present on the wire only for CUSTOM. read mirrors this exactly.
                if (w.trailMode() == TrailMode.CUSTOM) {
                    buf.writeUtf(w.trailJson(), MAX_TRAIL_JSON);
                }
            }
        });

        // ── armor mappings ─────────────────────────────────────────
        buf.writeVarInt(mappings.armors().size());
        for (ArmorMapping a : mappings.armors()) {
            buf.writeUtf(a.target());
            writeNullableInt(buf, a.textureWidth());
            writeNullableInt(buf, a.textureHeight());
            buf.writeVarInt(a.priority());
        }
    }

    private static SyncMappingsPayload read(FriendlyByteBuf buf) {
        int index = buf.readVarInt();
        int total = buf.readVarInt();

        Map<String, List<EntityMapping>> entities = new LinkedHashMap<>();
        int entityBackends = buf.readVarInt();
        for (int b = 0; b < entityBackends; b++) {
            String backendId = buf.readUtf();
            int n = buf.readVarInt();
            // The capacity hint is capped at 1024 so a large count read from the buffer does not
            // preallocate a huge list. The list still grows to n.
            List<EntityMapping> list = new ArrayList<>(Math.min(n, 1024));
            for (int i = 0; i < n; i++) {
                list.add(new EntityMapping(buf.readUtf(), buf.readUtf(), buf.readVarInt()));
            }
            entities.put(backendId, list);
        }

        Map<String, List<WeaponMapping>> weapons = new LinkedHashMap<>();
        int weaponBackends = buf.readVarInt();
        for (int b = 0; b < weaponBackends; b++) {
            String backendId = buf.readUtf();
            int n = buf.readVarInt();
            List<WeaponMapping> list = new ArrayList<>(Math.min(n, 1024));
            for (int i = 0; i < n; i++) {
                String target = buf.readUtf();
                String preset = buf.readUtf();
                int priority = buf.readVarInt();
                int paramCount = buf.readVarInt();
                // LinkedHashMap keeps parameter order. A repeated key keeps its last value.
                Map<String, String> params = new LinkedHashMap<>();
                for (int p = 0; p < paramCount; p++) {
                    params.put(buf.readUtf(), buf.readUtf());
                }
                TrailMode mode = trailMode(buf.readVarInt());
                // Non-CUSTOM modes always get a null trailJson.
                String trailJson = mode == TrailMode.CUSTOM ? buf.readUtf(MAX_TRAIL_JSON) : null;
                list.add(new WeaponMapping(target, preset, params, priority, mode, trailJson));
            }
            weapons.put(backendId, list);
        }

        int armorCount = buf.readVarInt();
        List<ArmorMapping> armors = new ArrayList<>(Math.min(armorCount, 1024));
        for (int i = 0; i < armorCount; i++) {
            String target = buf.readUtf();
            Integer width = readNullableInt(buf);
            Integer height = readNullableInt(buf);
            // Arguments evaluate left to right, so priority is read after width and height,
            // matching write.
            armors.add(new ArmorMapping(target, width, height, buf.readVarInt()));
        }

        return new SyncMappingsPayload(new AppliedMappings(entities, weapons, armors), index, total);
    }

    /** Enum-ordinal lookup; unknown ordinals fall back to NONE. */
    private static TrailMode trailMode(int ordinal) {
        TrailMode[] values = TrailMode.values();
        // Out-of-range ordinals, negatives included, map to NONE instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : TrailMode.NONE;
    }

    /** Each nullable Integer as a boolean flag plus the varint value when present. */
    private static void writeNullableInt(FriendlyByteBuf buf, Integer value) {
        // A present value costs one boolean plus a varint; null costs only the boolean.
        buf.writeBoolean(value != null);
        if (value != null) {
            buf.writeVarInt(value);
        }
    }

    private static Integer readNullableInt(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readVarInt() : null;
    }
}
