package dev.uch.plugin.web;

import dev.uch.plugin.validation.ValidationReport;

/**
 * Exception carrying the full {@link dev.uch.plugin.validation.ValidationReport}
 * for 422 responses, rendered via {@link #toProblem()}.
 */
public class ValidationException extends RuntimeException {

    private final ValidationReport report;

    public ValidationException(ValidationReport report) {
        this.report = report;
    }

    public ValidationReport report() { return report; }

    public Object toProblem() {
        // Carries just the status + short title, not the report.
        return new ProblemJson("validation", 422, "Validation failed");
    }
}
