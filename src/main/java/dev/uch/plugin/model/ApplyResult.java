/*
 * Outcome of applying a change set, tracked on two separate axes: whether the file reached disk
 * and whether the running server took it up, plus results for each key.
 */
package dev.uch.plugin.model;

import java.util.List;
import java.util.Map;

public record ApplyResult(
        PersistenceState persistence,
        RuntimeState runtime,
        Map<String, KeyOutcome> perKey,
        List<String> pluginsAffected,
        String backupId,
        String failureSummary) {

    public enum PersistenceState {
        UNWRITTEN, WRITING, ON_DISK, ON_DISK_ORPHANED
    }

    public enum RuntimeState {
        NOT_APPLIED,
        APPLYING,
        APPLIED,
        APPLIED_WITH_ERRORS,
        PENDING_RESTART,
        FAILED_ROLLED_BACK
    }

    /** Per-key outcome of an apply. */
    public record KeyOutcome(String path, RuntimeState state, String message) {}
}
