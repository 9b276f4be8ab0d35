/*
 * Checked failure of a migration. Only the ValidationReport constructor sets the report, so
 * report() is null for message-only and cause-based failures.
 */
package dev.uch.plugin.migration;

import dev.uch.plugin.validation.ValidationReport;

public class MigrationException extends Exception {

    private final ValidationReport report;

    public MigrationException(String message) { this(message, (Throwable) null); }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
        this.report = null;
    }

    public MigrationException(String message, ValidationReport report) {
        super(message);
        this.report = report;
    }

    public ValidationReport report() { return report; }
}
