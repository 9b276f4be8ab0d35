/*
 * Schema entry that maps an old key path to a new one, starting at a version number.
 */
package dev.uch.plugin.model;

public record RenamedKey(
        String from,
        String to,
        int sinceVersion) {
}
