package com.belronex.forge.load;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.WeaponMapping;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppliedMappingsSplitTest {

    /** Every entry of every chunk, as "backend/target" (armors as "armor/target"), in order. */
    private static List<String> flatten(List<AppliedMappings> chunks) {
        List<String> out = new ArrayList<>();
        for (AppliedMappings c : chunks) {
            c.entities().forEach((k, v) -> v.forEach(m -> out.add(k + "/" + m.target())));
            c.weapons().forEach((k, v) -> v.forEach(m -> out.add(k + "/" + m.target())));
            c.armors().forEach(m -> out.add("armor/" + m.target()));
        }
        return out;
    }

    private static List<Integer> sizes(List<AppliedMappings> chunks) {
        return chunks.stream().map(AppliedMappings::size).toList();
    }

    /** Entities "e0".."e(n-1)" with preset "p"; each estimates to 2 + 1 + 32 = 35 bytes. */
    private static AppliedMappings entities(int n) {
        List<EntityMapping> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(new EntityMapping("e" + i, "p", 0));
        }
        return new AppliedMappings(Map.of("bk", list), Map.of(), List.of());
    }

    @Test
    void keepsEntityWeaponArmorOrderAcrossChunks() {
        Map<String, List<EntityMapping>> ents = new LinkedHashMap<>();
        ents.put("b1", List.of(new EntityMapping("e1", "p", 0), new EntityMapping("e2", "p", 0)));
        ents.put("b2", List.of(new EntityMapping("e3", "p", 0)));
        Map<String, List<WeaponMapping>> weps = new LinkedHashMap<>();
        weps.put("b2", List.of(new WeaponMapping("w1", "p", Map.of(), 0)));
        weps.put("b1", List.of(new WeaponMapping("w2", "p", Map.of(), 0)));
        List<ArmorMapping> arms = List.of(new ArmorMapping("a1", null, null, 0), new ArmorMapping("a2", null, null, 0));
        AppliedMappings all = new AppliedMappings(ents, weps, arms);

        List<AppliedMappings> chunks = all.split(3, Integer.MAX_VALUE);
        assertEquals(List.of(3, 3, 1), sizes(chunks));
        assertEquals(List.of("b1/e1", "b1/e2", "b2/e3", "b2/w1", "b1/w2", "armor/a1", "armor/a2"), flatten(chunks));
        assertEquals(flatten(List.of(all)), flatten(all.split(1, Integer.MAX_VALUE)));
    }

    @Test
    void respectsMaxEntriesAndMaxBytes() {
        assertEquals(List.of(2, 2, 1), sizes(entities(5).split(2, Integer.MAX_VALUE)));
        // 70 bytes holds exactly two 35-byte entries; 69 holds only one
        assertEquals(List.of(2, 2, 1), sizes(entities(5).split(100, 70)));
        assertEquals(List.of(1, 1, 1), sizes(entities(3).split(100, 69)));
    }

    @Test
    void oversizedEntryGetsItsOwnChunk() {
        List<AppliedMappings> chunks = entities(3).split(100, 1);
        assertEquals(List.of(1, 1, 1), sizes(chunks));
        assertEquals(List.of("bk/e0", "bk/e1", "bk/e2"), flatten(chunks));
    }

    @Test
    void emptySetGivesOneEmptyChunk() {
        List<AppliedMappings> chunks = AppliedMappings.EMPTY.split(10, 1000);
        assertEquals(1, chunks.size());
        assertTrue(chunks.get(0).isEmpty());
    }
}
