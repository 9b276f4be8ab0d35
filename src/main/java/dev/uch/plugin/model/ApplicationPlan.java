package dev.uch.plugin.model;

import dev.uch.api.Capability;
import dev.uch.api.ReloadPolicy;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compact representation of "what happens when we apply this change set".
 */
public record ApplicationPlan(
        ReloadPolicy worst,
        Map<String, ReloadPolicy> perKey,
        Map<String, String> perKeyReasons,
        List<String> blockers,
        List<CouplingAdvisory> advisories,
        boolean requiresPluginRestart,
        boolean requiresServerRestart,
        Set<Capability> affectedCapabilities) {
}
