package com.belronex.forge.load;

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
import java.util.HashSet;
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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Collects mapping files from every source, resolves them through the pure core, and applies them. */
public final class MappingPipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    private static volatile List<ParseResult> builtinResults = List.of();
    private static volatile List<ParseResult> datapackResults = List.of();
    private static volatile List<ParseResult> configResults = List.of();

    /** What the last {@link #applyAll} applied. */
    private static volatile AppliedMappings lastApplied = AppliedMappings.EMPTY;

    /** Generation counter bumped by {@link ReloadListener#apply} on every datapack reload. */
    private static final AtomicLong reloadGeneration = new AtomicLong();
    /** Generation {@link #applyAll} last ran for; prevents applying the same generation twice. */
    private static volatile long lastAppliedGeneration = -1;

    private MappingPipeline() {}

    public static void setBuiltinResults(List<ParseResult> results) {
        builtinResults = List.copyOf(results);
    }

    public static AppliedMappings lastApplied() {
        return lastApplied;
    }

    /** Write the auto-generated edge-trail skins from the local concrete weapon mappings. */
    public static void regenerateTrailSkinsEarly() {
        TrailSkinPack.regenerate(localConcreteWeapons(), BelroNexSettings.autoTrails());
    }

    /**
     * Read every JSON file under {@code mappingsDir} (the real config folder) as a config-tier
     * mapping source.
     */
    public static void reloadConfig(Path mappingsDir) {
        List<ParseResult> results = new ArrayList<>();
        if (Files.isDirectory(mappingsDir)) {
            try (Stream<Path> files = Files.list(mappingsDir)) {
                files.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted()
                        .forEach(p -> {
                            // The source label names only the file, not the full path.
                            String source = "config:" + p.getFileName();
                            try {
                                String json = Files.readString(p, StandardCharsets.UTF_8);
                                results.add(MappingParser.parse(json, source));
                            } catch (IOException e) {
                                // An unreadable file becomes a failed result instead of aborting
                                // the scan, and is logged with the other skipped files.
                                results.add(ParseResult.fail(source, "unreadable file: " + e.getMessage()));
                            }
                        });
            } catch (IOException e) {
                // If the directory cannot be listed, results stays empty and the config tier is
                // replaced by an empty list.
                LOGGER.warn("BelroNex could not scan config mappings dir {}", mappingsDir, e);
            }
        }
        configResults = List.copyOf(results);
        logSourceSummary("config", results);
    }

    /** Picks up {@code data/<namespace>/belronex/mappings/*.json} in every (data)pack. */
    public static final class ReloadListener extends SimpleJsonResourceReloadListener {
        private static final Gson GSON = new Gson();

        public ReloadListener() {
            super(GSON, "belronex/mappings");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
            List<ParseResult> results = new ArrayList<>();
            // Each entry is re-serialized to a string so datapack files go through the same parser
            // as config files; its source is tagged with the resource id.
            files.forEach((id, json) -> results.add(MappingParser.parse(json.toString(), "datapack:" + id)));
            datapackResults = List.copyOf(results);
            // Bump the generation so the next applyAll runs again with these results.
            reloadGeneration.incrementAndGet();
            logSourceSummary("datapack", results);
        }
    }

    /** Resolve the union of all sources and apply each mapping, skipping missing targets with a warning.
     *  No-op when already applied for the current reload generation. */
    public static void applyAll(BackendRegistry backends) {
        long generation = reloadGeneration.get();
        // The generation counter starts at 0 and lastAppliedGeneration at -1, so the first call
        // always runs, even before any datapack reload. Only ReloadListener.apply bumps the
        // generation, so reloadConfig alone never makes a later call run again.
        if (generation == lastAppliedGeneration) {
            LOGGER.debug("BelroNex applyAll skipped: already applied for reload generation {}", generation);
            return;
        }
        // This is recorded before any work, so if a later step throws, the same generation is not
        // retried; the next run needs another reload.
        lastAppliedGeneration = generation;

        // Files are concatenated in the order builtin, datapack, config, and each backend's list
        // keeps that order when it is passed to the resolver.
        List<ParseResult> all = new ArrayList<>();
        all.addAll(builtinResults);
        all.addAll(datapackResults);
        all.addAll(configResults);

        // Group parsed files by backend.
        Map<String, List<MappingFile>> byBackend = new LinkedHashMap<>();
        for (ParseResult r : all) {
            if (r.isSuccess()) {
                // Failed parses are dropped here; logSourceSummary already reported them when
                // their source loaded.
                byBackend.computeIfAbsent(r.file().backend(), k -> new ArrayList<>()).add(r.file());
            }
        }

        Set<String> entityIds = ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .map(ResourceLocation::toString).collect(Collectors.toUnmodifiableSet());
        Set<String> itemIds = ForgeRegistries.ITEMS.getKeys().stream()
                .map(ResourceLocation::toString).collect(Collectors.toUnmodifiableSet());

        // Resolve each backend separately, then turn every resolved target into one concrete
        // EntityMapping / WeaponMapping / ArmorMapping.
        Map<String, List<EntityMapping>> entitiesByBackend = new LinkedHashMap<>();
        Map<String, List<WeaponMapping>> weaponsByBackend = new LinkedHashMap<>();
        List<ArmorMapping> armorCandidates = new ArrayList<>();
        List<String> wildcardSkips = new ArrayList<>();

        for (Map.Entry<String, List<MappingFile>> entry : byBackend.entrySet()) {
            String backendId = entry.getKey();
            List<EntityMapping> entities = entry.getValue().stream()
                    .flatMap(f -> f.entities().stream()).toList();
            List<WeaponMapping> weapons = entry.getValue().stream()
                    .flatMap(f -> f.weapons().stream()).toList();
            List<ArmorMapping> armors = entry.getValue().stream()
                    .flatMap(f -> f.armors().stream()).toList();

            // Each backend resolves on its own, so the same target listed under two backends
            // yields one mapping per backend rather than one winner.
            ResolvedMappings resolved = MappingResolver.resolve(entities, weapons, armors, entityIds, itemIds);
            // The winners among explicitly named targets, for ids whose winning wildcard is skipped
            // below.
            ResolvedMappings named = MappingResolver.resolve(
                    entities.stream().filter(m -> !m.isWildcard()).toList(),
                    weapons.stream().filter(m -> !m.isWildcard()).toList(), entityIds, itemIds);

            // Warn about targets that match no installed id.
            warnUnmatched("entity", entities.stream().map(EntityMapping::target).toList(), entityIds);
            warnUnmatched("weapon", weapons.stream().map(WeaponMapping::target).toList(), itemIds);
            warnUnmatched("armor", armors.stream().map(ArmorMapping::target).toList(), itemIds);

            // Materialize entity/weapon rules to concrete per-target mappings, but skip wildcard
            // matches that aren't mobs or weapon candidates. Explicitly named targets always apply.
            List<EntityMapping> concreteEntities = new ArrayList<>();
            for (Map.Entry<String, EntityMapping> e : resolved.entities().entrySet()) {
                // The wildcard filter only applies to targets a wildcard matched. An explicitly
                // named target is kept even if it is MISC or a block item.
                EntityMapping m = e.getValue().isWildcard() && !isPatchableMob(e.getKey())
                        ? named.entities().get(e.getKey()) : e.getValue();
                if (m == null) {
                    wildcardSkips.add(e.getKey());
                    continue;
                }
                concreteEntities.add(materialize(e.getKey(), m));
            }
            List<WeaponMapping> concreteWeapons = new ArrayList<>();
            for (Map.Entry<String, WeaponMapping> w : resolved.weapons().entrySet()) {
                WeaponMapping m = w.getValue().isWildcard() && !isWeaponCandidate(w.getKey())
                        ? named.weapons().get(w.getKey()) : w.getValue();
                if (m == null) {
                    wildcardSkips.add(w.getKey());
                    continue;
                }
                concreteWeapons.add(materialize(w.getKey(), m));
            }
            // A backend with no concrete mappings gets no entry, so applyConcrete never visits it
            // or reports it as skipped.
            if (!concreteEntities.isEmpty()) entitiesByBackend.put(backendId, concreteEntities);
            if (!concreteWeapons.isEmpty()) weaponsByBackend.put(backendId, concreteWeapons);

            // Armor mappings are materialized per resolved target without a further filter.
            resolved.armors().forEach((id, m) -> armorCandidates.add(materialize(id, m)));
        }

        if (!wildcardSkips.isEmpty()) {
            LOGGER.info("BelroNex wildcard safety: {} target(s) skipped as not a mob / not an item that can hold a weapon"
                            + " capability \u2014 name one explicitly to force it: {}",
                    wildcardSkips.size(), String.join(", ", truncate(wildcardSkips, 10)));
        }

        ApplyOutcome outcome = applyConcrete(backends, entitiesByBackend, weaponsByBackend);

        // Remember what was applied for the current config.
        lastApplied = new AppliedMappings(outcome.entities(), outcome.weapons(), armorCandidates);

        // Trail skins are built only from weapons a backend accepted, not from every resolved
        // weapon.
        regenerateClientResources(outcome.allWeapons(), armorCandidates);

        // Failure reasons are logged, bounded in count.
        String failureDetail = outcome.failures().isEmpty() ? ""
                : ": " + String.join("; ", truncate(outcome.failures(), 10));
        LOGGER.info("BelroNex: {} entity mappings, {} weapon mappings, {} armor mappings applied ({} failed{})",
                outcome.entityCount(), outcome.weaponCount(), armorCandidates.size(),
                outcome.failures().size(), failureDetail);
    }

    /** The application outcome rolled into counts plus a list of failure reasons. */
    private record ApplyOutcome(Map<String, List<EntityMapping>> entities,
                                Map<String, List<WeaponMapping>> weapons,
                                List<String> failures) {
        int entityCount() { return entities.values().stream().mapToInt(List::size).sum(); }
        int weaponCount() { return weapons.values().stream().mapToInt(List::size).sum(); }
        List<WeaponMapping> allWeapons() {
            List<WeaponMapping> all = new ArrayList<>();
            weapons.values().forEach(all::addAll);
            return all;
        }
    }

    /**
     * Apply concrete mappings sent by the server through the same per-backend application path
     * {@link #applyAll} uses. Returns the items of the applied weapons.
     */
    public static Set<Item> applyFromServer(BackendRegistry backends, AppliedMappings synced) {
        // This updates neither lastApplied nor the reload generation, so it does not stop a later
        // applyAll.
        ApplyOutcome outcome = applyConcrete(backends, synced.entities(), synced.weapons());
        String failureDetail = outcome.failures().isEmpty() ? ""
                : ": " + String.join("; ", truncate(outcome.failures(), 10));
        LOGGER.info("BelroNex applied server mappings: {} entity, {} weapon, {} armor ({} failed{})",
                outcome.entityCount(), outcome.weaponCount(), synced.armors().size(),
                outcome.failures().size(), failureDetail);
        return itemsOf(outcome.allWeapons());
    }

    /**
     * Regenerate the client's resources from the server's mappings merged with the client's local
     * concrete mappings; server entries win on the same target.
     */
    public static void regenerateFromServer(Collection<WeaponMapping> serverWeapons,
                                            Collection<ArmorMapping> serverArmors) {
        // Server entries replace local ones with the same target. List.copyOf rejects null
        // elements, so a null entry in either collection throws here.
        regenerateClientResources(mergeWeapons(localConcreteWeapons(), List.copyOf(serverWeapons)),
                mergeArmors(localConcreteArmors(), List.copyOf(serverArmors)));
    }

    public static Set<Item> itemsOf(Collection<WeaponMapping> weapons) {
        Set<Item> items = new HashSet<>();
        for (WeaponMapping w : weapons) {
            // A target that yields no id is skipped. Duplicates collapse because the result is a
            // set.
            ResourceLocation id = ResourceLocation.m_135820_(w.target());
            if (id == null) continue;
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item != null) items.add(item);
        }
        return items;
    }

    /** Apply already-concrete per-backend mappings. Returns what succeeded plus a list of
     *  skip/failure reasons. */
    private static ApplyOutcome applyConcrete(BackendRegistry backends,
                                              Map<String, List<EntityMapping>> entitiesByBackend,
                                              Map<String, List<WeaponMapping>> weaponsByBackend) {
        Map<String, List<EntityMapping>> appliedEntities = new LinkedHashMap<>();
        Map<String, List<WeaponMapping>> appliedWeapons = new LinkedHashMap<>();
        List<String> failures = new ArrayList<>();
        Set<String> backendIds = new LinkedHashSet<>();
        backendIds.addAll(entitiesByBackend.keySet());
        backendIds.addAll(weaponsByBackend.keySet());
        for (String backendId : backendIds) {
            List<EntityMapping> entities = entitiesByBackend.getOrDefault(backendId, List.of());
            List<WeaponMapping> weapons = weaponsByBackend.getOrDefault(backendId, List.of());
            // When a whole backend is skipped, every entity and weapon mapping it had counts as
            // one skipped mapping in the message.
            int total = entities.size() + weapons.size();
            Optional<CompatBackend> backend = backends.get(backendId);
            if (backend.isEmpty()) {
                failures.add(total + " mapping(s) skipped: no backend '" + backendId + "' registered");
                continue;
            }
            if (!backend.get().isAvailable()) {
                failures.add(total + " mapping(s) skipped: backend '" + backendId + "' unavailable (mod not loaded)");
                continue;
            }
            List<EntityMapping> okEntities = new ArrayList<>();
            for (EntityMapping e : entities) {
                // A backend that throws or returns null becomes a recorded failure, so the
                // remaining mappings and backends are still applied.
                ApplyResult r = safeApply(() -> backend.get().applyEntity(e));
                if (r.isSuccess()) okEntities.add(e);
                else failures.add(e.target() + ": " + r.reason());
            }
            List<WeaponMapping> okWeapons = new ArrayList<>();
            for (WeaponMapping w : weapons) {
                ApplyResult r = safeApply(() -> backend.get().applyWeapon(w));
                if (r.isSuccess()) okWeapons.add(w);
                else failures.add(w.target() + ": " + r.reason());
            }
            // Only accepted mappings are kept; a backend whose calls all failed gets no entry.
            if (!okEntities.isEmpty()) appliedEntities.put(backendId, okEntities);
            if (!okWeapons.isEmpty()) appliedWeapons.put(backendId, okWeapons);
        }
        return new ApplyOutcome(appliedEntities, appliedWeapons, failures);
    }

    /** Regenerate edge-trail skins (client only) and, when EpicFight is loaded, the armor mesh pack
     *  from the given weapons/armors. */
    private static void regenerateClientResources(Collection<WeaponMapping> weapons, Collection<ArmorMapping> armors) {
        // A dedicated server returns here and never writes trail skins or armor meshes.
        if (!FMLEnvironment.dist.isClient()) return;
        TrailSkinPack.regenerate(weapons, BelroNexSettings.autoTrails());
        if (ModList.get().isLoaded("epicfight")) {
            ArmorMeshPack.regenerate(armors);
        }
    }

    // --- Local mapping sources, merged with server-sent ones ---

    /** All concrete weapon mappings from the local sources (builtin + datapack + config). */
    private static List<WeaponMapping> localConcreteWeapons() {
        List<WeaponMapping> out = new ArrayList<>();
        for (ParseResult r : allLocalResults()) {
            // Wildcards are dropped because nothing here expands them against the registries. Only
            // literal targets reach the client resources.
            if (r.isSuccess()) r.file().weapons().stream().filter(w -> !w.isWildcard()).forEach(out::add);
        }
        // One mapping per target, the one the resolver's ladder picks (priority, then earliest).
        return List.copyOf(MappingResolver.resolve(null, out, null,
                out.stream().map(WeaponMapping::target).toList()).weapons().values());
    }

    /** All concrete armor mappings from the local sources. */
    private static List<ArmorMapping> localConcreteArmors() {
        List<ArmorMapping> out = new ArrayList<>();
        for (ParseResult r : allLocalResults()) {
            if (r.isSuccess()) r.file().armors().stream().filter(a -> !a.isWildcard()).forEach(out::add);
        }
        return List.copyOf(MappingResolver.resolve(null, null, out, null,
                out.stream().map(ArmorMapping::target).toList()).armors().values());
    }

    private static List<ParseResult> allLocalResults() {
        List<ParseResult> all = new ArrayList<>();
        all.addAll(builtinResults);
        all.addAll(datapackResults);
        all.addAll(configResults);
        return all;
    }

    /** Merge two weapon lists keyed by target; {@code override} wins. */
    private static List<WeaponMapping> mergeWeapons(List<WeaponMapping> base, List<WeaponMapping> override) {
        // Positions come from first insertion, and a later put replaces the value in place. For
        // example, base [a, b] and override [b', c] give [a, b', c]. Within one list, the last
        // entry for a target wins.
        Map<String, WeaponMapping> map = new LinkedHashMap<>();
        base.forEach(w -> map.put(w.target(), w));
        override.forEach(w -> map.put(w.target(), w));
        return List.copyOf(map.values());
    }

    /** Merge two armor lists keyed by target; {@code override} wins. */
    private static List<ArmorMapping> mergeArmors(List<ArmorMapping> base, List<ArmorMapping> override) {
        Map<String, ArmorMapping> map = new LinkedHashMap<>();
        base.forEach(a -> map.put(a.target(), a));
        override.forEach(a -> map.put(a.target(), a));
        return List.copyOf(map.values());
    }

    /** Pin a wildcard-resolved concrete id into a mapping, preserving all other fields. */
    private static EntityMapping materialize(String concreteId, EntityMapping m) {
        // When the target is already concrete, the same instance is returned unchanged.
        return concreteId.equals(m.target()) ? m : new EntityMapping(concreteId, m.preset(), m.priority());
    }

    private static WeaponMapping materialize(String concreteId, WeaponMapping m) {
        return concreteId.equals(m.target()) ? m
                : new WeaponMapping(concreteId, m.preset(), m.params(), m.priority(), m.trailMode(), m.trailJson());
    }

    private static ArmorMapping materialize(String concreteId, ArmorMapping m) {
        return concreteId.equals(m.target()) ? m
                : new ArmorMapping(concreteId, m.textureWidth(), m.textureHeight(), m.priority());
    }

    /** A registered entity type whose category is not MISC. */
    private static boolean isPatchableMob(String entityId) {
        ResourceLocation id = ResourceLocation.m_135820_(entityId);
        if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) return false;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        // Types in the MISC category are never wildcard-patched, even when registered.
        return type != null && type.m_20674_() != MobCategory.MISC;
    }

    /** A registered item that is not a block item. */
    private static boolean isWeaponCandidate(String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) return false;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // Block items are never wildcard weapon candidates.
        return item != null && !(item instanceof BlockItem);
    }

    private static void warnUnmatched(String kind, List<String> targets, Set<String> installedIds) {
        // Each distinct target is checked and warned about at most once per call.
        Set<String> seen = new LinkedHashSet<>();
        for (String target : targets) {
            if (seen.add(target) && !MappingResolver.matchesAny(target, installedIds)) {
                LOGGER.warn("BelroNex {} mapping target '{}' matched no installed id"
                        + " (check the spelling, and that the mod owning it is installed)", kind, target);
            }
        }
    }

    /** Apply one backend call; an exception or a null result from a backend is a reported
     *  failure, never an exception that aborts the rest of the apply loop. */
    private static ApplyResult safeApply(Supplier<ApplyResult> call) {
        try {
            ApplyResult r = call.get();
            return r != null ? r : ApplyResult.failure("backend returned null result");
        } catch (Throwable t) {
            return ApplyResult.failure("backend threw " + t);
        }
    }

    /** At most {@code max} items, with a "... and N more" marker, so long lists can't flood the log. */
    private static Collection<String> truncate(List<String> items, int max) {
        // A list within the limit is returned as is. For example, 13 items with max 10 give the
        // first 10 plus "... and 3 more".
        if (items.size() <= max) return items;
        LOGGER.debug("BelroNex full list: {}", String.join("; ", items));
        List<String> shown = new ArrayList<>(items.subList(0, max));
        shown.add("... and " + (items.size() - max) + " more (see debug log)");
        return shown;
    }

    private static void logSourceSummary(String sourceName, List<ParseResult> results) {
        // Loaded is the total minus the failures. For example, 5 results with 2 failed log as 3
        // loaded and 2 skipped.
        long failed = results.stream().filter(r -> !r.isSuccess()).count();
        LOGGER.info("BelroNex {} mappings: {} file(s) loaded, {} skipped", sourceName, results.size() - failed, failed);
        results.stream().filter(r -> !r.isSuccess())
                .forEach(r -> LOGGER.warn("BelroNex skipped mapping file {}: {}", r.source(), r.error()));
    }
}
