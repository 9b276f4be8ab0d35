/*
 * Maps each capability to the least strict reload policy it allows. It folds a set of capabilities
 * into the strictest of those floors, using the ranking in ConfigCapabilityService.strictest.
 */
package dev.uch.plugin.capability;

import dev.uch.api.Capability;
import dev.uch.api.ReloadPolicy;

import java.util.Map;
import java.util.Set;

public final class CapabilityMatrix {

    private final Map<Capability, ReloadPolicy> floors;

    public CapabilityMatrix(Map<Capability, ReloadPolicy> floors) {
        // Defensive copy, so later changes to the caller's map do not alter the floors; Map.copyOf
        // also rejects null keys and values.
        this.floors = Map.copyOf(floors);
    }

    public static final CapabilityMatrix DEFAULT = new CapabilityMatrix(Map.of(
            Capability.CACHE,           ReloadPolicy.HOT,
            Capability.SCOREBOARD,      ReloadPolicy.HOT,
            Capability.SCHEDULER,       ReloadPolicy.PARTIAL,
            Capability.LISTENERS,       ReloadPolicy.PARTIAL,
            Capability.DB_CONNECTIONS,  ReloadPolicy.PLUGIN_RESTART,
            Capability.PERMISSIONS,     ReloadPolicy.PLUGIN_RESTART,
            Capability.REGIONS,         ReloadPolicy.SERVER_RESTART,
            Capability.WORLD_STATE,     ReloadPolicy.SERVER_RESTART
    ));

    /**
     * Starts at HOT and keeps the stricter policy for each capability, e.g. {CACHE, SCHEDULER}
     * gives PARTIAL and {CACHE, REGIONS} gives SERVER_RESTART.
     */
    public ReloadPolicy floorFor(Set<Capability> caps) {
        if (caps.isEmpty()) return ReloadPolicy.HOT;
        ReloadPolicy acc = ReloadPolicy.HOT;
        for (Capability c : caps) {
            // capabilities without a known floor are treated as requiring a plugin restart
            ReloadPolicy floor = floors.getOrDefault(c, ReloadPolicy.PLUGIN_RESTART);
            acc = ConfigCapabilityService.strictest(acc, floor);
        }
        return acc;
    }
}
