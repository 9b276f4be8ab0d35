/*
 * Splits paths into those with no ERROR finding and those with at least one.
 */
package dev.uch.plugin.validation;

import java.util.List;

public record PartialSavable(List<String> canSave, List<String> cannotSave) {}
