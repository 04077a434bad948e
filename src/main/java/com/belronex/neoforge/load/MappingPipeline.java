/*
 * Collects parsed mapping files from three sources into separate immutable snapshots. On applyAll
 * it merges them in built-in, datapack, config order, groups them by backend id, resolves each
 * group against the installed entity and item ids, and passes the concrete results to the matching
 * CompatBackend. A wildcard winner that lands on a non-mob entity or a block item is replaced by
 * an explicitly named winner for that id, or skipped. Armor mappings skip the backends and feed,
 * with accepted weapons, the client trail skin and armor mesh packs.
 */
package com.belronex.neoforge.load;

import com.belronex.core.backend.ApplyResult;
import com.belronex.core.backend.BackendRegistry;
import com.belronex.core.backend.CompatBackend;
import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.MappingFile;
import com.belronex.core.model.WeaponMapping;
import com.belronex.core.parse.MappingParser;
import com.belronex.core.parse.ParseResult;
import com.belronex.core.resolve.MappingResolver;
import com.belronex.core.resolve.ResolvedMappings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads mappings from the built-in, datapack and config sources, resolves wildcards per backend,
 * and applies the result through the registered backends.
 *
 * <p>Each source stores its parsed results separately; {@link #applyAll(BackendRegistry)} merges the
 * stored lists and applies them. A reload-generation counter, bumped by the datapack listener,
 * keeps an apply from running twice for the same generation.</p>
 */
public final class MappingPipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    /**
     * Each source's list is replaced as a whole with an immutable copy, so a reader on another
     * thread sees either the old or the new snapshot, never a partly filled list.
     */
    private static volatile List<ParseResult> builtinResults = List.of();
    private static volatile List<ParseResult> datapackResults = List.of();
    private static volatile List<ParseResult> configResults = List.of();
    /**
     * Starts empty so callers get a non-null value before the first applyAll.
     */
    private static volatile AppliedMappings lastApplied = AppliedMappings.EMPTY;

    /**
     * Incremented only by ReloadListener.apply; applyAll compares it with lastAppliedGeneration.
     */
    private static final AtomicLong reloadGeneration = new AtomicLong();
    /**
     * -1 can never equal the counter, which starts at 0 and only grows, so the first applyAll runs
     * even if no datapack reload has happened yet.
     */
    private static volatile long lastAppliedGeneration = -1;

    private MappingPipeline() {}

    // -- bundled built-in presets ---------------------------------------------------------------

    public static void setBuiltinResults(List<ParseResult> results) {
        // Copied so later changes to the caller's list do not alter the stored built-ins.
        builtinResults = List.copyOf(results);
    }

    /** What was pushed to the backends last. */
    public static AppliedMappings lastApplied() {
        return lastApplied;
    }

    /** Regenerate the trail skin pack right away from the local concrete weapon mappings. */
    public static void regenerateTrailSkinsEarly() {
        // Uses whatever built-in, datapack and config results are stored at call time, without
        // resolving wildcards or asking any backend.
        TrailSkinPack.regenerate(localConcreteWeapons(), BelroNexSettings.autoTrails());
    }

    // -- config: mappings directory -------------------------------------------------------------

    /**
     * Re-scan the config mappings directory and store the parsed results of its {@code .json} files.
     */
    public static void reloadConfig(Path mappingsDir) {
        List<ParseResult> results = new ArrayList<>();
        // A missing directory, or a path that is not a directory, yields an empty list, which
        // still replaces the previous config results.
        if (Files.isDirectory(mappingsDir)) {
            try (Stream<Path> files = Files.list(mappingsDir)) {
                // Sorting by path makes the order of config entries the same on every scan.
                files.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted()
                        .forEach(p -> {
                            // The source label is "config:" plus the file name, for example
                            // "config:swords.json", and appears in skip warnings.
                            String source = "config:" + p.getFileName();
                            try {
                                String json = Files.readString(p, StandardCharsets.UTF_8);
                                results.add(MappingParser.parse(json, source));
                            } catch (IOException e) {
                                // An unreadable file becomes a failed result instead of aborting
                                // the scan, so the other files still load and this one is counted
                                // as skipped.
                                results.add(ParseResult.fail(source, "unreadable file: " + e.getMessage()));
                            }
                        });
            } catch (IOException e) {
                // If listing itself fails, whatever was gathered before the failure, possibly
                // nothing, is still stored below.
                LOGGER.warn("BelroNex could not scan config mappings dir {}", mappingsDir, e);
            }
        }
        configResults = List.copyOf(results);
        logSourceSummary("config", results);
    }

    // -- datapack: one listener captures the mappings datapack directory ------------------------

    /**
     * Parses mapping files from the {@code belronex/mappings} datapack directory and bumps the
     * reload generation.
     */
    public static final class ReloadListener extends SimpleJsonResourceReloadListener {

        private static final Gson GSON = new Gson();

        public ReloadListener() {
            // Each JSON file under the belronex/mappings directory of the loaded datapacks arrives
            // in apply keyed by its resource location.
            super(GSON, "belronex/mappings");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files,
                             ResourceManager resourceManager,
                             ProfilerFiller profiler) {
            List<ParseResult> results = new ArrayList<>();
            // The parsed Gson tree is turned back into text because the parser takes a string; the
            // source label is "datapack:" plus the resource location.
            files.forEach((id, json) ->
                    results.add(MappingParser.parse(json.toString(), "datapack:" + id)));
            datapackResults = List.copyOf(results);
            // Bumped after the new list is stored, so the next applyAll sees a new generation and
            // reapplies with these results.
            reloadGeneration.incrementAndGet();
            logSourceSummary("datapack", results);
        }
    }

    // -- final apply --------------------------------------------------------------------------

    /**
     * Merge the stored built-in, datapack and config results, resolve them per backend and push them
     * to the backends. Skipped when the reload generation was already applied.
     */
    public static void applyAll(BackendRegistry backends) {
        // Generation guard: apply at most once per reload generation.
        long generation = reloadGeneration.get();
        // Example: counter 3 and lastAppliedGeneration 3 mean this generation was already pushed,
        // so the call returns before touching any backend. Config reloads and built-in changes do
        // not move the counter.
        if (generation == lastAppliedGeneration) {
            LOGGER.debug("BelroNex applyAll skipped: already applied for reload generation {}", generation);
            return;
        }
        // Recorded before any work is done, so a call that throws later in this method is not
        // retried for the same generation.
        lastAppliedGeneration = generation;

        // Within each backend group, entries keep built-in, then datapack, then config order when
        // passed to the resolver.
        List<ParseResult> all = new ArrayList<>();
        all.addAll(builtinResults);
        all.addAll(datapackResults);
        all.addAll(configResults);

        // Group the successfully parsed files by backend id.
        Map<String, List<MappingFile>> byBackend = new LinkedHashMap<>();
        // Failed parses are dropped here; they were already logged when their source was loaded.
        for (ParseResult r : all) {
            if (r.isSuccess()) {
                byBackend.computeIfAbsent(r.file().backend(), k -> new ArrayList<>()).add(r.file());
            }
        }

        // Snapshots of every registered entity and item id as strings, used both for wildcard
        // resolution and for unmatched-target warnings.
        Set<String> entityIds = BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .map(ResourceLocation::toString).collect(Collectors.toUnmodifiableSet());
        Set<String> itemIds = BuiltInRegistries.ITEM.keySet().stream()
                .map(ResourceLocation::toString).collect(Collectors.toUnmodifiableSet());

        Map<String, List<EntityMapping>> entitiesByBackend = new LinkedHashMap<>();
        Map<String, List<WeaponMapping>> weaponsByBackend = new LinkedHashMap<>();
        List<ArmorMapping> armorCandidates = new ArrayList<>();
        List<String> wildcardSkips = new ArrayList<>();

        // Each backend's entries are resolved separately, so the same target can be mapped once
        // per backend.
        for (Map.Entry<String, List<MappingFile>> entry : byBackend.entrySet()) {
            String backendId = entry.getKey();

            List<EntityMapping> entities = entry.getValue().stream()
                    .flatMap(f -> f.entities().stream()).toList();
            List<WeaponMapping> weapons = entry.getValue().stream()
                    .flatMap(f -> f.weapons().stream()).toList();
            List<ArmorMapping> armors = entry.getValue().stream()
                    .flatMap(f -> f.armors().stream()).toList();

            // Resolves all entries of this backend, wildcards included, to one winner per concrete
            // id.
            ResolvedMappings resolved = MappingResolver.resolve(
                    entities, weapons, armors, entityIds, itemIds);
            // The winners among explicitly named targets, for ids whose winning wildcard is skipped
            // below.
            ResolvedMappings named = MappingResolver.resolve(
                    entities.stream().filter(m -> !m.isWildcard()).toList(),
                    weapons.stream().filter(m -> !m.isWildcard()).toList(), entityIds, itemIds);

            // Checks authored targets, wildcards included, against the installed ids; a repeated
            // target warns once per call.
            warnUnmatched("entity", entities.stream().map(EntityMapping::target).toList(), entityIds);
            warnUnmatched("weapon", weapons.stream().map(WeaponMapping::target).toList(), itemIds);
            warnUnmatched("armor", armors.stream().map(ArmorMapping::target).toList(), itemIds);

            List<EntityMapping> concreteEntities = new ArrayList<>();
            for (Map.Entry<String, EntityMapping> e : resolved.entities().entrySet()) {
                // A wildcard winner is kept only when the id passes the mob check; otherwise the
                // explicitly named winner for that id is used, and with none the id is skipped and
                // reported.
                EntityMapping m = e.getValue().isWildcard() && !isPatchableMob(e.getKey())
                        ? named.entities().get(e.getKey()) : e.getValue();
                if (m == null) {
                    wildcardSkips.add(e.getKey());
                    continue;
                }
                // materialize pins the concrete id into the mapping, so the backend receives a
                // target it can look up directly.
                concreteEntities.add(materialize(e.getKey(), m));
            }
            List<WeaponMapping> concreteWeapons = new ArrayList<>();
            for (Map.Entry<String, WeaponMapping> w : resolved.weapons().entrySet()) {
                // Same rule as for entities, using the non-block-item check instead.
                WeaponMapping m = w.getValue().isWildcard() && !isWeaponCandidate(w.getKey())
                        ? named.weapons().get(w.getKey()) : w.getValue();
                if (m == null) {
                    wildcardSkips.add(w.getKey());
                    continue;
                }
                concreteWeapons.add(materialize(w.getKey(), m));
            }
            // A backend with nothing left of a kind is left out of that map, so applyConcrete gets
            // no empty list for it.
            if (!concreteEntities.isEmpty()) {
                entitiesByBackend.put(backendId, concreteEntities);
            }
            if (!concreteWeapons.isEmpty()) {
                weaponsByBackend.put(backendId, concreteWeapons);
            }
            // Armor winners get no wildcard check and are sent to no backend; they are only
            // collected for lastApplied and the armor mesh pack.
            resolved.armors().forEach((id, m) -> armorCandidates.add(materialize(id, m)));
        }

        // wildcardSkips gathers ids from all backends; only the first ten are listed, the full
        // list goes to the debug log.
        if (!wildcardSkips.isEmpty()) {
            LOGGER.info("BelroNex wildcard safety: {} target(s) skipped as not a mob / not an item "
                            + "that can hold a weapon capability — name one explicitly to force it: {}",
                    wildcardSkips.size(), String.join(", ", truncate(wildcardSkips, 10)));
        }

        ApplyOutcome outcome = applyConcrete(backends, entitiesByBackend, weaponsByBackend);
        // Holds only what the backends accepted, plus every armor candidate, since armor never
        // passes through a backend.
        lastApplied = new AppliedMappings(outcome.entities(), outcome.weapons(), armorCandidates);
        // Trail skins are built from accepted weapons only, so a rejected weapon mapping gets no
        // trail.
        regenerateClientResources(outcome.allWeapons(), armorCandidates);

        // Example: 12 failures print the first ten, then "... and 2 more (see debug log)".
        String failureDetail = outcome.failures().isEmpty()
                ? ""
                : ": " + String.join("; ", truncate(outcome.failures(), 10));
        LOGGER.info("BelroNex: {} entity mappings, {} weapon mappings, {} armor mappings applied "
                        + "({} failed{})",
                outcome.entityCount(),
                outcome.weaponCount(),
                armorCandidates.size(),
                outcome.failures().size(),
                failureDetail);
    }

    /** Apply the entity and weapon mappings synced from the server. */
    public static void applyFromServer(BackendRegistry backends, AppliedMappings synced) {
        // Synced mappings are applied as they are, with no resolution or wildcard check;
        // lastApplied stays unchanged and no client resources are regenerated here.
        ApplyOutcome outcome = applyConcrete(backends, synced.entities(), synced.weapons());
        String failureDetail = outcome.failures().isEmpty()
                ? ""
                : ": " + String.join("; ", truncate(outcome.failures(), 10));
        // The armor count is the synced count, since armor is never applied through a backend.
        LOGGER.info("BelroNex applied server mappings: {} entity, {} weapon, {} armor ({} failed{})",
                outcome.entityCount(),
                outcome.weaponCount(),
                synced.armors().size(),
                outcome.failures().size(),
                failureDetail);
    }

    /**
     * Regenerate the client resources from the local concrete mappings merged with the server-synced
     * ones (server entries win per target).
     */
    public static void regenerateFromServer(Collection<WeaponMapping> serverWeapons,
                                            Collection<ArmorMapping> serverArmors) {
        // The local lists leave out wildcard entries; a server entry replaces a local one with the
        // same target.
        regenerateClientResources(mergeWeapons(localConcreteWeapons(), List.copyOf(serverWeapons)),
                mergeArmors(localConcreteArmors(), List.copyOf(serverArmors)));
    }

    /** Apply concrete (wildcard-free) mappings through the backends and record what actually landed. */
    private static ApplyOutcome applyConcrete(BackendRegistry backends,
                                              Map<String, List<EntityMapping>> entitiesByBackend,
                                              Map<String, List<WeaponMapping>> weaponsByBackend) {
        Map<String, List<EntityMapping>> appliedEntities = new LinkedHashMap<>();
        Map<String, List<WeaponMapping>> appliedWeapons = new LinkedHashMap<>();
        List<String> failures = new ArrayList<>();

        // The union visits backends in the order they appear in the entity map, then any backend
        // that has only weapons.
        Set<String> backendIds = new LinkedHashSet<>();
        backendIds.addAll(entitiesByBackend.keySet());
        backendIds.addAll(weaponsByBackend.keySet());

        for (String backendId : backendIds) {
            List<EntityMapping> entities = entitiesByBackend.getOrDefault(backendId, List.of());
            List<WeaponMapping> weapons = weaponsByBackend.getOrDefault(backendId, List.of());
            int total = entities.size() + weapons.size();

            // A missing or unavailable backend fails all its entries with one message, such as "5
            // mapping(s) skipped: ...", instead of one message per mapping.
            Optional<CompatBackend> backend = backends.get(backendId);
            if (backend.isEmpty()) {
                failures.add(total + " mapping(s) skipped: no backend '" + backendId + "' registered");
                continue;
            }
            if (!backend.get().isAvailable()) {
                failures.add(total + " mapping(s) skipped: backend '" + backendId + "' unavailable "
                        + "(mod not loaded)");
                continue;
            }

            List<EntityMapping> okEntities = new ArrayList<>();
            for (EntityMapping e : entities) {
                // Each mapping is applied on its own, so one failing or throwing entry does not
                // stop the rest.
                ApplyResult r = safeApply(() -> backend.get().applyEntity(e));
                if (r.isSuccess()) {
                    okEntities.add(e);
                } else {
                    failures.add(e.target() + ": " + r.reason());
                }
            }
            List<WeaponMapping> okWeapons = new ArrayList<>();
            for (WeaponMapping w : weapons) {
                ApplyResult r = safeApply(() -> backend.get().applyWeapon(w));
                if (r.isSuccess()) {
                    okWeapons.add(w);
                } else {
                    failures.add(w.target() + ": " + r.reason());
                }
            }
            // Only accepted mappings are recorded; lastApplied and trail regeneration in applyAll
            // rely on this.
            if (!okEntities.isEmpty()) appliedEntities.put(backendId, okEntities);
            if (!okWeapons.isEmpty()) appliedWeapons.put(backendId, okWeapons);
        }
        return new ApplyOutcome(appliedEntities, appliedWeapons, failures);
    }

    /**
     * Client-side resources only: trail skins always, armor meshes only when Epic Fight is loaded.
     */
    private static void regenerateClientResources(Collection<WeaponMapping> weapons,
                                                  Collection<ArmorMapping> armors) {
        // Outside the client distribution this returns at once, so neither pack is touched.
        if (!FMLEnvironment.dist.isClient()) return;
        TrailSkinPack.regenerate(weapons, BelroNexSettings.autoTrails());
        // Armor meshes are built only when the mod with id "epicfight" is loaded; trail skins do
        // not depend on it.
        if (ModList.get().isLoaded("epicfight")) {
            ArmorMeshPack.regenerate(armors);
        }
    }

    /**
     * Wildcard entries are dropped, not resolved, and a target named twice keeps one entry. Entries
     * are included whether or not a backend accepted them.
     */
    private static List<WeaponMapping> localConcreteWeapons() {
        // Unlike applyAll, entries from all backends are pooled here, so two backends naming one
        // target yield one entry.
        List<WeaponMapping> concrete = new ArrayList<>();
        for (ParseResult r : allLocalResults()) {
            if (r.isSuccess()) {
                r.file().weapons().stream().filter(w -> !w.isWildcard()).forEach(concrete::add);
            }
        }
        // One mapping per target, the one the resolver's ladder picks (priority, then earliest).
        return List.copyOf(MappingResolver.resolve(null, concrete, null,
                concrete.stream().map(WeaponMapping::target).toList()).weapons().values());
    }

    private static List<ArmorMapping> localConcreteArmors() {
        List<ArmorMapping> concrete = new ArrayList<>();
        for (ParseResult r : allLocalResults()) {
            if (r.isSuccess()) {
                r.file().armors().stream().filter(a -> !a.isWildcard()).forEach(concrete::add);
            }
        }
        // The concrete targets themselves serve as the id list, so each non-wildcard entry matches
        // its own target and no registry lookup is needed.
        return List.copyOf(MappingResolver.resolve(null, null, concrete, null,
                concrete.stream().map(ArmorMapping::target).toList()).armors().values());
    }

    /**
     * Same built-in, datapack, config order as applyAll, returned as a fresh mutable list.
     */
    private static List<ParseResult> allLocalResults() {
        List<ParseResult> all = new ArrayList<>();
        all.addAll(builtinResults);
        all.addAll(datapackResults);
        all.addAll(configResults);
        return all;
    }

    /** Merge two concrete weapon lists, remote wins per target. */
    private static List<WeaponMapping> mergeWeapons(List<WeaponMapping> local, List<WeaponMapping> remote) {
        // Example: local [x to A, y to B] and remote [x to C] give [x to C, y to B]; a replaced
        // key keeps its first position.
        Map<String, WeaponMapping> merged = new LinkedHashMap<>();
        local.forEach(w -> merged.put(w.target(), w));
        remote.forEach(w -> merged.put(w.target(), w));
        return List.copyOf(merged.values());
    }

    /** Merge two concrete armor lists, remote wins per target. */
    private static List<ArmorMapping> mergeArmors(List<ArmorMapping> local, List<ArmorMapping> remote) {
        Map<String, ArmorMapping> merged = new LinkedHashMap<>();
        local.forEach(a -> merged.put(a.target(), a));
        remote.forEach(a -> merged.put(a.target(), a));
        return List.copyOf(merged.values());
    }

    /** Pin a resolved concrete id into the mapping when it differs from the authored target. */
    private static EntityMapping materialize(String concreteId, EntityMapping m) {
        // Returns the same instance when the target already equals the id; a mapping whose
        // authored target differs, such as a wildcard winner, is copied with the concrete id.
        return concreteId.equals(m.target()) ? m : new EntityMapping(concreteId, m.preset(), m.priority());
    }

    private static WeaponMapping materialize(String concreteId, WeaponMapping m) {
        // Copies every weapon field except the target.
        return concreteId.equals(m.target()) ? m
                : new WeaponMapping(concreteId, m.preset(), m.params(), m.priority(),
                m.trailMode(), m.trailJson());
    }

    private static ArmorMapping materialize(String concreteId, ArmorMapping m) {
        // Texture size and priority carry over; only the target changes.
        return concreteId.equals(m.target()) ? m
                : new ArmorMapping(concreteId, m.textureWidth(), m.textureHeight(), m.priority());
    }

    /**
     * Whether a wildcard entity match is a real mob: a registered entity type whose category is not
     * {@link MobCategory#MISC}. Explicitly named targets bypass this check.
     */
    private static boolean isPatchableMob(String entityId) {
        ResourceLocation id = ResourceLocation.tryParse(entityId);
        // A malformed id gives null from tryParse and an unregistered id returns false here, so
        // only registered ids reach get.
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        // Only MISC is excluded; every other category counts as a mob.
        return type != null && type.getCategory() != MobCategory.MISC;
    }

    /**
     * Whether a wildcard weapon match could hold a weapon capability: a registered item that is not a
     * block item. Explicitly named targets bypass this check.
     */
    private static boolean isWeaponCandidate(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return false;
        Item item = BuiltInRegistries.ITEM.get(id);
        // BlockItem and its subclasses are excluded; every other registered item passes.
        return item != null && !(item instanceof BlockItem);
    }

    /** Warn once per distinct target that matches no installed id. */
    private static void warnUnmatched(String kind, List<String> targets, Set<String> installedIds) {
        Set<String> seen = new LinkedHashSet<>();
        for (String target : targets) {
            // seen.add returns false for a repeat, which short-circuits the match test, so each
            // distinct target is checked once.
            if (seen.add(target) && !MappingResolver.matchesAny(target, installedIds)) {
                LOGGER.warn("BelroNex {} mapping target '{}' matched no installed id "
                        + "(check the spelling, and that the mod owning it is installed)", kind, target);
            }
        }
    }

    /** Turn a backend's exception or null result into a failure result. */
    private static ApplyResult safeApply(Supplier<ApplyResult> call) {
        try {
            ApplyResult r = call.get();
            // A null result becomes a failure, so the caller's isSuccess check never runs on null.
            return r != null ? r : ApplyResult.failure("backend returned null result");
        } catch (Throwable t) {
            // Catches Throwable, errors included, so one backend cannot abort the whole apply
            // pass; the reason carries the throwable's string form.
            return ApplyResult.failure("backend threw " + t);
        }
    }

    private static Collection<String> truncate(List<String> items, int max) {
        // A list that fits is returned unchanged; a longer one is first written in full to the
        // debug log.
        if (items.size() <= max) return items;
        LOGGER.debug("BelroNex full list: {}", String.join("; ", items));
        // The first max items are copied before the marker is appended, so the caller's list is
        // not modified.
        List<String> shown = new ArrayList<>(items.subList(0, max));
        shown.add("... and " + (items.size() - max) + " more (see debug log)");
        return shown;
    }

    private static void logSourceSummary(String sourceName, List<ParseResult> results) {
        // The loaded count is total minus failed; each failed file then gets its own warning with
        // its source label and error.
        long failed = results.stream().filter(r -> !r.isSuccess()).count();
        LOGGER.info("BelroNex {} mappings: {} file(s) loaded, {} skipped",
                sourceName, results.size() - failed, failed);
        results.stream()
                .filter(r -> !r.isSuccess())
                .forEach(r -> LOGGER.warn("BelroNex skipped mapping file {}: {}", r.source(), r.error()));
    }

    /** Mappings each backend accepted in one apply pass, plus the failure messages. */
    private record ApplyOutcome(Map<String, List<EntityMapping>> entities,
                                Map<String, List<WeaponMapping>> weapons,
                                List<String> failures) {
        /**
         * Sums the list sizes across all backends.
         */
        int entityCount() {
            return entities.values().stream().mapToInt(List::size).sum();
        }

        int weaponCount() {
            return weapons.values().stream().mapToInt(List::size).sum();
        }

        /**
         * Flattens the accepted weapons of all backends into one new list, in backend order.
         */
        List<WeaponMapping> allWeapons() {
            List<WeaponMapping> all = new ArrayList<>();
            weapons.values().forEach(all::addAll);
            return all;
        }
    }
}
