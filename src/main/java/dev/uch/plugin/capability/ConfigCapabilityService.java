/*
 * Decides how a batch of config key changes can be applied. classify first gives each changed key
 * the stricter of its schema-declared policy and the capability matrix floor. It then repeats a
 * pass that spreads stricter policies along dependsOn links between changed keys until stable, and
 * lets coupling advisories raise the overall result. Everything is folded into one worst policy in
 * the returned ApplicationPlan; all comparisons rank HOT < PARTIAL < PLUGIN_RESTART <
 * SERVER_RESTART < BLOCKED.
 */
package dev.uch.plugin.capability;

import dev.uch.api.Capability;
import dev.uch.api.ReloadPolicy;
import dev.uch.plugin.model.ApplicationPlan;
import dev.uch.plugin.model.ChangeSet;
import dev.uch.plugin.model.CouplingAdvisory;
import dev.uch.plugin.model.KeyDelta;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.model.SchemaDoc;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ConfigCapabilityService {

    private final CapabilityMatrix matrix;
    private final CouplingResolver couplingResolver;

    public ConfigCapabilityService(CapabilityMatrix matrix, CouplingResolver couplingResolver) {
        this.matrix = Objects.requireNonNull(matrix);
        this.couplingResolver = Objects.requireNonNull(couplingResolver);
    }

    public ApplicationPlan classify(ChangeSet changeSet, SchemaDoc schema) {
        Objects.requireNonNull(changeSet);
        Objects.requireNonNull(schema);

        Map<String, ReloadPolicy> perKey = new LinkedHashMap<>();
        Map<String, String> perKeyReasons = new LinkedHashMap<>();
        List<String> blockers = new ArrayList<>();
        EnumSet<Capability> affectedCaps = EnumSet.noneOf(Capability.class);

        for (KeyDelta delta : changeSet.deltas()) {
            KeySchema ks = schema.keys().get(delta.path());
            // A changed key missing from the schema is marked BLOCKED and skips the capability
            // lookup, so its capabilities never reach affectedCaps.
            if (ks == null) {
                perKey.put(delta.path(), ReloadPolicy.BLOCKED);
                perKeyReasons.put(delta.path(), "key not in schema; preserved on disk but cannot auto-apply");
                blockers.add(delta.path() + ": not in schema");
                continue;
            }
            ReloadPolicy declared = ks.reloadPolicy();
            ReloadPolicy floor = matrix.floorFor(ks.capabilities());
            ReloadPolicy resolved = strictest(declared, floor);
            // Example: declared HOT with capabilities {DB_CONNECTIONS} resolves to PLUGIN_RESTART
            // and records an upgrade reason; when the declared policy already meets the floor, no
            // reason is written.
            if (resolved != declared) {
                perKeyReasons.put(delta.path(), "upgraded from " + declared + " to " + resolved
                        + " by capability matrix (" + ks.capabilities() + ")");
            }
            if (resolved == ReloadPolicy.BLOCKED) {
                blockers.add(delta.path() + ": blocked by capability matrix");
            }
            perKey.put(delta.path(), resolved);
            affectedCaps.addAll(ks.capabilities());
        }

        // propagate stricter policies along dependsOn edges until nothing changes (bounded)
        final int MAX_ITERATIONS = changeSet.deltas().size() + 1;
        for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
            boolean changed = false;
            for (KeyDelta delta : changeSet.deltas()) {
                KeySchema ks = schema.keys().get(delta.path());
                if (ks == null) continue;
                ReloadPolicy mine = perKey.get(delta.path());
                for (String depPath : ks.dependsOn()) {
                    ReloadPolicy dep = perKey.get(depPath);
                    // Dependencies outside this change set have no entry and are ignored; an
                    // unknown-key delta sits in perKey as BLOCKED, so keys depending on it inherit
                    // BLOCKED.
                    if (dep == null) continue;
                    ReloadPolicy stricter = strictest(mine, dep);
                    if (stricter != mine) {
                        perKey.put(delta.path(), stricter);
                        // merge appends to an existing reason with "; " instead of replacing it.
                        perKeyReasons.merge(delta.path(),
                                "inherited " + stricter + " from dependency " + depPath,
                                (a, b) -> a + "; " + b);
                        mine = stricter;
                        changed = true;
                    }
                }
            }
            if (!changed) break;
        }

        List<CouplingAdvisory> advisories = couplingResolver.resolve(changeSet, schema);
        // With no advisories the reduction yields HOT, leaving the per-key result unchanged.
        ReloadPolicy couplingCeiling = advisories.stream()
                .map(CouplingAdvisory::policy)
                .reduce(ReloadPolicy.HOT, ConfigCapabilityService::strictest);

        ReloadPolicy worst = perKey.values().stream().reduce(ReloadPolicy.HOT, ConfigCapabilityService::strictest);
        worst = strictest(worst, couplingCeiling);

        // The restart flags need an exact match: a worst of SERVER_RESTART sets only the server
        // flag, and BLOCKED sets neither.
        return new ApplicationPlan(
                worst,
                Map.copyOf(perKey),
                Map.copyOf(perKeyReasons),
                List.copyOf(blockers),
                List.copyOf(advisories),
                worst == ReloadPolicy.PLUGIN_RESTART,
                worst == ReloadPolicy.SERVER_RESTART,
                Set.copyOf(affectedCaps)
        );
    }

    static ReloadPolicy strictest(ReloadPolicy a, ReloadPolicy b) {
        // Ties return a; the ranking comes from ordinal, not from the enum's declaration order.
        return ordinal(a) >= ordinal(b) ? a : b;
    }

    private static int ordinal(ReloadPolicy p) {
        return switch (p) {
            case HOT -> 0;
            case PARTIAL -> 1;
            case PLUGIN_RESTART -> 2;
            case SERVER_RESTART -> 3;
            case BLOCKED -> 4;
        };
    }
}
