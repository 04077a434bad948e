/*
 * Carries one chunk of a server mapping snapshot and defines its wire format. encode writes index
 * and total, then the entity mappings grouped by backend id, then the weapon mappings grouped by
 * backend id, then the flat armor list. decode reads the same fields in the same order, so a field
 * added on one side must be added at the same position on the other. handle queues each decoded
 * chunk and passes it to ClientMappingSync only on a client distribution.
 */
package com.belronex.forge.net;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.TrailMode;
import com.belronex.core.model.WeaponMapping;
import com.belronex.forge.load.AppliedMappings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client mapping sync: a chunk of the server's applied-mapping snapshot, serialized in
 * the exact inverse direction of {@link #decode} — every field of {@link EntityMapping},
 * {@link WeaponMapping} (including params, trail mode + JSON) and {@link ArmorMapping}.
 *
 * <p>Chunked by {@link #index}/{@link #total}: a snapshot is split at dispatch time (see
 * {@link BelroNexNetwork#sendTo}); the client knows the snapshot is complete when the last
 * chunk lands.
 *
 * <p>Handling is client-side only ({@code FMLEnvironment.dist} check).
 */
public final class SyncMappingsPacket {

    private final AppliedMappings mappings;
    /**
     * index is the zero-based chunk position and total the chunk count; a snapshot sent as one
     * packet is index 0 of total 1, which is both first and last.
     */
    private final int index, total;
    /**
     * The same cap is passed to the custom trail JSON write and read, so both sides agree on the
     * length bound.
     */
    private static final int MAX_TRAIL_JSON = 32767;

    public SyncMappingsPacket(AppliedMappings mappings, int index, int total) {
        this.mappings = mappings;
        this.index = index;
        this.total = total;
    }

    public AppliedMappings mappings() { return mappings; }

    /** True when this is the first chunk of a sync — the client resets its accumulators. */
    public boolean isFirst() { return index <= 0; }

    /**
     * With total 3, index 2 is last; when total is 0 or 1 every index satisfies index >= total -
     * 1, so the client still flushes its accumulated mappings.
     */
    public boolean isLast() { return index >= total - 1; }

    public static void encode(SyncMappingsPacket packet, FriendlyByteBuf buf) {
        AppliedMappings m = packet.mappings;
        buf.m_130130_(packet.index);
        buf.m_130130_(packet.total);
        // entities
        buf.m_130130_(m.entities().size());
        // Each backend entry is its id, then a count, then that many target/preset/priority
        // triples; decode rebuilds them in a LinkedHashMap, keeping the order they were written
        // in.
        m.entities().forEach((backendId, list) -> {
            buf.m_130070_(backendId);
            buf.m_130130_(list.size());
            for (EntityMapping e : list) {
                buf.m_130070_(e.target());
                buf.m_130070_(e.preset());
                buf.m_130130_(e.priority());
            }
        });
        // weapons
        buf.m_130130_(m.weapons().size());
        m.weapons().forEach((backendId, list) -> {
            buf.m_130070_(backendId);
            buf.m_130130_(list.size());
            for (WeaponMapping w : list) {
                buf.m_130070_(w.target());
                buf.m_130070_(w.preset());
                buf.m_130130_(w.priority());
                // The pair count goes before the key/value pairs so decode knows how many pairs to
                // read.
                buf.m_130130_(w.params().size());
                w.params().forEach((k, v) -> {
                    buf.m_130070_(k);
                    buf.m_130070_(v);
                });
                // The trail mode is sent as its enum ordinal, so both sides need the same
                // TrailMode constant order; the JSON follows only for CUSTOM, matching the
                // conditional read in decode.
                buf.m_130130_(w.trailMode().ordinal());
                if (w.trailMode() == TrailMode.CUSTOM) {
                    buf.m_130072_(w.trailJson(), MAX_TRAIL_JSON);
                }
            }
        });
        // armors
        buf.m_130130_(m.armors().size());
        for (ArmorMapping a : m.armors()) {
            buf.m_130070_(a.target());
            // Each nullable dimension is a boolean presence flag followed by the value only when
            // present; a null width writes just false.
            writeNullableInt(buf, a.textureWidth());
            writeNullableInt(buf, a.textureHeight());
            buf.m_130130_(a.priority());
        }
    }

    public static SyncMappingsPacket decode(FriendlyByteBuf buf) {
        int index = buf.m_130242_();
        int total = buf.m_130242_();

        Map<String, List<EntityMapping>> entities = new LinkedHashMap<>();
        int entityBackends = buf.m_130242_();
        for (int b = 0; b < entityBackends; b++) {
            String backendId = buf.m_130277_();
            int n = buf.m_130242_();
            // The initial capacity is capped at 1024 so a large count from the buffer cannot force
            // a huge preallocation; the list still grows past that if n is larger.
            List<EntityMapping> list = new ArrayList<>(Math.min(n, 1024));
            for (int i = 0; i < n; i++) {
                // Java evaluates arguments left to right, so these reads consume target, preset
                // and priority in the order encode wrote them.
                list.add(new EntityMapping(buf.m_130277_(), buf.m_130277_(), buf.m_130242_()));
            }
            entities.put(backendId, list);
        }

        Map<String, List<WeaponMapping>> weapons = new LinkedHashMap<>();
        int weaponBackends = buf.m_130242_();
        for (int b = 0; b < weaponBackends; b++) {
            String backendId = buf.m_130277_();
            int n = buf.m_130242_();
            List<WeaponMapping> list = new ArrayList<>(Math.min(n, 1024));
            for (int i = 0; i < n; i++) {
                String target = buf.m_130277_();
                String preset = buf.m_130277_();
                int priority = buf.m_130242_();
                int paramCount = buf.m_130242_();
                Map<String, String> params = new LinkedHashMap<>();
                for (int p = 0; p < paramCount; p++) {
                    params.put(buf.m_130277_(), buf.m_130277_());
                }
                TrailMode mode = trailMode(buf.m_130242_());
                // The length cap is only read when the mode is CUSTOM; any other mode leaves
                // trailJson null.
                String trailJson = mode == TrailMode.CUSTOM
                        ? buf.m_130136_(MAX_TRAIL_JSON) : null;
                list.add(new WeaponMapping(target, preset, params, priority, mode, trailJson));
            }
            weapons.put(backendId, list);
        }

        int armorCount = buf.m_130242_();
        List<ArmorMapping> armors = new ArrayList<>(Math.min(armorCount, 1024));
        for (int i = 0; i < armorCount; i++) {
            String target = buf.m_130277_();
            Integer width = readNullableInt(buf);
            Integer height = readNullableInt(buf);
            armors.add(new ArmorMapping(target, width, height, buf.m_130242_()));
        }

        // index and total pass through unchanged, so the client can detect the first and last
        // chunk of the sequence.
        return new SyncMappingsPacket(new AppliedMappings(entities, weapons, armors), index, total);
    }

    public static void handle(SyncMappingsPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The dist check keeps ClientMappingSync, which touches client-only classes, from being
        // reached on a dedicated server.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist.isClient()) {
                ClientMappingSync.apply(packet);
            }
        });
        // The packet is marked handled as soon as the work is queued, before that work has run.
        context.setPacketHandled(true);
    }

    private static TrailMode trailMode(int ordinal) {
        TrailMode[] values = TrailMode.values();
        // An unknown ordinal such as -1, or values.length, decodes as NONE instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : TrailMode.NONE;
    }

    private static void writeNullableInt(FriendlyByteBuf buf, Integer value) {
        buf.writeBoolean(value != null);
        if (value != null) buf.m_130130_(value);
    }

    private static Integer readNullableInt(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130242_() : null;
    }
}
