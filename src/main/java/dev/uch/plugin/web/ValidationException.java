package dev.uch.plugin.web;

import dev.uch.plugin.validation.ValidationReport;

/**
 * Exception carrying the full {@link dev.uch.plugin.validation.ValidationReport}
 * for 422 responses, rendered via {@link #toProblem()}.
 */
public class ValidationException extends RuntimeException {

    private final ValidationReport report;

    /**
     * No message is passed to super, so getMessage() is null; responses carry the report instead.
     */
    public ValidationException(ValidationReport report) {
        this.report = report;
    }

    public ValidationReport report() { return report; }

    public Object toProblem() {
        // Status 422 matches the status set by the exception mapper.
        return new Problem("validation", 422, "Validation failed", report);
    }

    /** The {@link ProblemJson} envelope with the report as an extension member. */
    public record Problem(String type, int status, String title, ValidationReport report) {}
}
