/*
 * Schema entry for a key removed at a numbered version, with a note.
 */
package dev.uch.plugin.model;

public record RemovedKey(
        String path,
        int removedInVersion,
        String note) {
}
