package com.belronex.core.resolve;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.WeaponMapping;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Resolves the parsed {@link EntityMapping}s (by installed entity id) and {@link WeaponMapping}s /
 * {@link ArmorMapping}s (by installed item id), so a mapping whose {@code target} matches NOTHING
 * installed never reports an entity / item as compatible.
 *
 * <p>Pure Java: the caller passes the installed id set(s) in. Patterns use {@code *} as the ONLY
 * wildcard; every other character matches literally. No Minecraft / bridge types.
 *
 * <p>Resolution, per entity / weapon id independently, is deterministic:
 * <ol>
 *   <li>A mapping whose {@code target} pattern matches the id competes; the highest
 *       {@link EntityMapping#priority() priority} wins.</li>
 *   <li>Tie -> a mapping whose {@code target} is a concrete id (no {@code *}) beats a wildcard
 *       pattern.</li>
 *   <li>Still tied -> the mapping listed EARLIEST in the input list wins.</li>
 * </ol>
 * An id with no matching mapping is simply absent from the result map (the entity is NOT compatible).
 *
 * <p><b>Armors:</b> each armor mapping's {@code target} pattern is matched against every installed
 * ITEM id (armor is item-based) and resolved with the same deterministic ladder, producing a map of
 * item id -> winning {@link ArmorMapping}.
 */
public final class MappingResolver {

    private MappingResolver() {
    }

    /** The canonical resolve: entity + weapon targets (no armors). */
    public static ResolvedMappings resolve(Collection<EntityMapping> entities,
                                           Collection<WeaponMapping> weapons,
                                           Collection<String> installedEntityIds,
                                           Collection<String> installedItemIds) {
        // A null armor collection makes resolveArmors return an empty map.
        return resolve(entities, weapons, null, installedEntityIds, installedItemIds);
    }

    /**
     * Resolve entity + weapon + armor targets together. {@code armors} may be {@code null} or empty
     * (the armor map is then empty); {@code null} installed-id collections for an entity/weapon/armor
     * side simply yield an empty map for that side.
     */
    public static ResolvedMappings resolve(Collection<EntityMapping> entities,
                                           Collection<WeaponMapping> weapons,
                                           Collection<ArmorMapping> armors,
                                           Collection<String> installedEntityIds,
                                           Collection<String> installedItemIds) {
        // The three sides resolve independently. Weapons and armors both match against item ids,
        // so one item id can appear in both maps.
        Map<String, EntityMapping> resolvedEntities = resolveEntities(entities, installedEntityIds);
        Map<String, WeaponMapping> resolvedWeapons = resolveWeapons(weapons, installedItemIds);
        Map<String, ArmorMapping> resolvedArmors = resolveArmors(armors, installedItemIds);
        return new ResolvedMappings(resolvedEntities, resolvedWeapons, resolvedArmors);
    }

    /** For each installed entity id, pick the winning {@link EntityMapping} by the deterministic ladder. */
    private static Map<String, EntityMapping> resolveEntities(Collection<EntityMapping> entities,
                                                              Collection<String> installedEntityIds) {
        Map<String, EntityMapping> result = new LinkedHashMap<>();
        // The mappings do not carry their list position, so the winner's index is tracked per id
        // for the tie-break.
        Map<String, Integer> order = new LinkedHashMap<>(); // index in input list of the current winner
        // Either side being null gives an empty map, the same as an empty collection.
        if (entities == null || installedEntityIds == null) {
            return result;
        }
        int index = 0;
        for (EntityMapping m : entities) {
            // Compiled once per mapping and reused for every installed id.
            Pattern pattern = globToPattern(m.target());
            for (String id : installedEntityIds) {
                // matches() must cover the whole id. For example, "mod:*" matches "mod:zombie",
                // while "zombie" does not match "mod:zombie".
                if (!pattern.matcher(id).matches()) {
                    continue;
                }
                EntityMapping current = result.get(id);
                if (current == null
                        || beats(m.priority(), m.isWildcard(), index,
                                current.priority(), current.isWildcard(), order.get(id))) {
                    result.put(id, m);
                    order.put(id, index);
                }
            }
            // Incremented even when nothing matched, so index stays the mapping's position in the
            // input.
            index++;
        }
        return result;
    }

    /** For each installed weapon id, pick the winning {@link WeaponMapping} by the deterministic ladder. */
    private static Map<String, WeaponMapping> resolveWeapons(Collection<WeaponMapping> weapons,
                                                             Collection<String> installedItemIds) {
        // The same ladder as resolveEntities, applied over item ids.
        Map<String, WeaponMapping> result = new LinkedHashMap<>();
        Map<String, Integer> order = new LinkedHashMap<>(); // index in input list of the current winner
        if (weapons == null || installedItemIds == null) {
            return result;
        }
        int index = 0;
        for (WeaponMapping m : weapons) {
            Pattern pattern = globToPattern(m.target());
            for (String id : installedItemIds) {
                if (!pattern.matcher(id).matches()) {
                    continue;
                }
                WeaponMapping current = result.get(id);
                if (current == null
                        || beats(m.priority(), m.isWildcard(), index,
                                current.priority(), current.isWildcard(), order.get(id))) {
                    result.put(id, m);
                    order.put(id, index);
                }
            }
            index++;
        }
        return result;
    }

    /**
     * Whether any id in {@code installedIds} matches the glob {@code target} pattern (the same
     * {@code *}-glob semantics the resolver uses). Null-safe: a null target or a null or empty id
     * collection yields {@code false}.
     */
    public static boolean matchesAny(String target, Collection<String> installedIds) {
        if (target == null || installedIds == null) {
            return false;
        }
        // An empty collection skips the loop and returns false.
        Pattern pattern = globToPattern(target);
        for (String id : installedIds) {
            if (pattern.matcher(id).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the candidate must replace the current winner for one id:
     * higher priority wins; on an equal priority an exact (non-wildcard) target beats a wildcard
     * pattern; on a still-full tie the earlier-listed mapping wins.
     */
    private static boolean beats(int candPriority, boolean candWildcard, int candIndex,
                                 int curPriority, boolean curWildcard, int curIndex) {
        // Priority is compared first. For example, a wildcard at 5 beats an exact id at 3.
        if (candPriority != curPriority) {
            return candPriority > curPriority;
        }
        // Only reached on equal priority.
        if (candWildcard != curWildcard) {
            return !candWildcard; // concrete beats wildcard
        }
        // The resolve loops pass candidates in list order, so this is false there and the earlier
        // winner stays.
        return candIndex < curIndex; // earlier listed wins on a full tie
    }

    /**
     * Converts a {@code *}-glob to a regex: {@code *} -> {@code .*}, every other character literal
     * (via {@link Pattern#quote}). No {@code *} -> the literal id (exact, no regex metachar surprises).
     */
    static Pattern globToPattern(String glob) {
        // For example, "mod:*_sword" becomes \Qmod:\E.*\Q_sword\E, so dots and other regex
        // characters in ids match only themselves.
        StringBuilder sb = new StringBuilder();
        int n = glob.length();
        int i = 0;
        while (i < n) {
            char c = glob.charAt(i);
            if (c == '*') {
                // Each '*' maps to its own ".*", so "**" matches the same ids as "*".
                sb.append(".*");
                i++;
            } else {
                // Collect the literal run up to the next '*' and quote it as a whole.
                int star = glob.indexOf('*', i);
                int end = star < 0 ? n : star;
                // Quoting the whole run at once keeps the pattern short. Pattern.quote also
                // handles a run that contains \E.
                sb.append(Pattern.quote(glob.substring(i, end)));
                i = end;
            }
        }
        // Compiled with no flags, so matching is case-sensitive.
        return Pattern.compile(sb.toString());
    }

    /** For each installed item id, pick the winning {@link ArmorMapping} by the deterministic ladder. */
    private static Map<String, ArmorMapping> resolveArmors(Collection<ArmorMapping> armors,
                                                           Collection<String> installedItemIds) {
        // The same ladder over the same item ids as resolveWeapons. Any item whose id matches the
        // pattern is included, with no check that it is armor.
        Map<String, ArmorMapping> result = new LinkedHashMap<>();
        Map<String, Integer> order = new LinkedHashMap<>(); // index in input list of the current winner
        if (armors == null || installedItemIds == null) {
            return result;
        }
        int index = 0;
        for (ArmorMapping m : armors) {
            Pattern pattern = globToPattern(m.target());
            for (String id : installedItemIds) {
                if (!pattern.matcher(id).matches()) {
                    continue;
                }
                ArmorMapping current = result.get(id);
                if (current == null
                        || beats(m.priority(), m.isWildcard(), index,
                                current.priority(), current.isWildcard(), order.get(id))) {
                    result.put(id, m);
                    order.put(id, index);
                }
            }
            index++;
        }
        return result;
    }
}
