/*
 * Immutable audit entry for one config key change: who made it, from which address and session,
 * the old and new JSON values, and how the change ended up applied.
 */
package dev.uch.plugin.audit;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

public record AuditRecord(
        Instant timestamp,
        String admin,
        String ipAddress,
        String plugin,
        String configFile,
        String key,
        JsonNode oldValue,
        JsonNode newValue,
        ApplyStatus applyStatus,
        String idempotencyKey,
        String sessionId
) {
    public enum ApplyStatus { APPLIED, PARTIAL, PENDING_RESTART, FAILED, BLOCKED, SAVED_ONLY }
}
