package dev.uch.plugin.validation;

import java.util.Map;

/**
 * Validation record — one per failing path, one per advisory.
 *
 * @param path  dotted path of the offending key.
 * @param level error / warning / info.
 * @param code  stable machine code (e.g. {@code validator_crash}).
 * @param message human-readable sentence.
 * @param line      source line (may be null when unknown).
 * @param column    source column (may be null when unknown).
 * @param extra     optional k/v context.
 */
public record ValidationError(
    String path,
    Level level,
    String code,
    String message,
    Integer line,
    Integer column,
    Map<String, Object> extra
) {
    /**
     * The report builder sorts every finding into exactly one of these three lists.
     */
    public enum Level { ERROR, WARNING, INFO }

    /**
     * Factories leave line and column null and extra empty; use the canonical constructor to
     * supply source positions.
     */
    public static ValidationError error(String path, String code, String msg) {
        return new ValidationError(path, Level.ERROR, code, msg, null, null, Map.of());
    }
    public static ValidationError warning(String path, String code, String msg) {
        return new ValidationError(path, Level.WARNING, code, msg, null, null, Map.of());
    }
    public static ValidationError info(String path, String code, String msg) {
        return new ValidationError(path, Level.INFO, code, msg, null, null, Map.of());
    }
}
