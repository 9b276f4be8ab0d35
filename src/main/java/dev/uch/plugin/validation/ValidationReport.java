package dev.uch.plugin.validation;

import java.util.List;

/**
 * Save-time validation report.
 *
 *  - errors, warnings and info are grouped by level,
 *  - isSavable = errors.isEmpty(),
 *  - partiallySavable = schema paths without errors versus paths that have errors.
 */
public record ValidationReport(
    List<ValidationError> errors,
    List<ValidationError> warnings,
    List<ValidationError> info,
    boolean isSavable,
    PartialSavable partiallySavable
) {}
