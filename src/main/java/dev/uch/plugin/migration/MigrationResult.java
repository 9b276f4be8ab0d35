package dev.uch.plugin.migration;

/**
 * Result of a migration. The "nothing to do" case is reported as a NOOP
 * outcome rather than an exception.
 */
public record MigrationResult(
        Outcome outcome,
        String backupId,
        int fromVersion,
        int toVersion,
        int stepsRun,
        int warnings
) {
    /**
     * NOOP means the file was already at the target version, so no backup was taken and backupId
     * is null.
     */
    public enum Outcome { NOOP, SUCCESS }

    public static MigrationResult noop(int at) {
        return new MigrationResult(Outcome.NOOP, null, at, at, 0, 0);
    }

    public static MigrationResult success(String backupId, int from, int to, int steps, int warnings) {
        return new MigrationResult(Outcome.SUCCESS, backupId, from, to, steps, warnings);
    }
}
