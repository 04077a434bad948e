package com.belronex.core.resolve;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.WeaponMapping;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MappingResolverTest {

    private static final List<String> IDS = List.of("mod:zombie", "mod:iron_sword", "other:thing");

    /** Each case: rules as {target, priority}, an installed id, the index of the winning rule (-1 = none). */
    private static final Object[][] LADDER = {
        // higher priority wins, whichever comes first and whether or not it is a wildcard
        {new String[][] {{"mod:zombie", "3"}, {"mod:*", "5"}}, "mod:zombie", 1},
        {new String[][] {{"mod:*", "5"}, {"mod:zombie", "3"}}, "mod:zombie", 0},
        // equal priority: exact beats wildcard in either order
        {new String[][] {{"mod:*", "1"}, {"mod:zombie", "1"}}, "mod:zombie", 1},
        {new String[][] {{"mod:zombie", "1"}, {"*", "1"}}, "mod:zombie", 0},
        // full tie: earliest listed wins
        {new String[][] {{"mod:*", "2"}, {"*:zombie", "2"}, {"*", "2"}}, "mod:zombie", 0},
        {new String[][] {{"mod:zombie", "0"}, {"mod:zombie", "0"}}, "mod:zombie", 0},
        // a target must match the whole id, not a part of it
        {new String[][] {{"zombie", "9"}, {"mod:*", "0"}}, "mod:zombie", 1},
        // a target that matches nothing installed gives no entry
        {new String[][] {{"mod:ghost", "9"}}, "mod:ghost", -1},
    };

    @Test
    void ladderPicksSameWinnerForEntitiesWeaponsAndArmors() {
        for (Object[] c : LADDER) {
            String[][] rules = (String[][]) c[0];
            String id = (String) c[1];
            int want = (Integer) c[2];
            List<EntityMapping> entities = new ArrayList<>();
            List<WeaponMapping> weapons = new ArrayList<>();
            List<ArmorMapping> armors = new ArrayList<>();
            for (int i = 0; i < rules.length; i++) {
                int prio = Integer.parseInt(rules[i][1]);
                entities.add(new EntityMapping(rules[i][0], "p" + i, prio));
                weapons.add(new WeaponMapping(rules[i][0], "p" + i, Map.of(), prio));
                armors.add(new ArmorMapping(rules[i][0], null, null, prio));
            }
            ResolvedMappings r = MappingResolver.resolve(entities, weapons, armors, IDS, IDS);
            String label = Arrays.deepToString(rules) + " @ " + id;
            if (want < 0) {
                assertFalse(r.entities().containsKey(id), label);
                assertFalse(r.weapons().containsKey(id), label);
                assertFalse(r.armors().containsKey(id), label);
            } else {
                assertSame(entities.get(want), r.entities().get(id), label);
                assertSame(weapons.get(want), r.weapons().get(id), label);
                assertSame(armors.get(want), r.armors().get(id), label);
            }
        }
    }

    @Test
    void unmatchedIdsAreAbsentAndMatchedOnesPresent() {
        List<EntityMapping> entities = List.of(new EntityMapping("mod:*", "biped", 0));
        ResolvedMappings r = MappingResolver.resolve(entities, List.of(), IDS, IDS);
        assertEquals(List.of("mod:zombie", "mod:iron_sword"), List.copyOf(r.entities().keySet()));
        assertTrue(r.weapons().isEmpty());
        assertTrue(r.armors().isEmpty());
    }

    @Test
    void starMatchesAnyRunOtherCharactersLiterally() {
        Object[][] cases = {
            {"mod:*", "mod:zombie", true},
            {"mod:*", "mod:", true},
            {"*_sword", "mod:iron_sword", true},
            {"mod:*_sword", "mod:iron_axe", false},
            {"a*b*c", "a--b--c", true},
            {"mod.x", "mod.x", true},
            {"mod.x", "modXx", false},
            {"a+b", "aab", false},
            {"a[b]", "a[b]", true},
            {"zombie", "mod:zombie", false},
            {"mod:zombie", "mod:zombie2", false},
            {"mod:zombie", "MOD:zombie", false},
        };
        for (Object[] c : cases) {
            boolean got = MappingResolver.matchesAny((String) c[0], List.of((String) c[1]));
            assertEquals(c[2], got, c[0] + " vs " + c[1]);
        }
        assertTrue(MappingResolver.matchesAny("mod:*", List.of("x:y", "mod:a")));
        assertFalse(MappingResolver.matchesAny("mod:*", List.of()));
        assertFalse(MappingResolver.matchesAny(null, IDS));
        assertFalse(MappingResolver.matchesAny("*", null));
    }
}
