/*
 * Schema entry for a deprecated key; removeIn is boxed, so it may be null.
 */
package dev.uch.plugin.model;

public record DeprecatedKey(
        String path,
        int since,
        Integer removeIn,
        String replacement,
        String note) {
}
