/*
 * A batch of key deltas against one plugin's config file, with the hashes it started from.
 */
package dev.uch.plugin.model;

import java.time.Instant;
import java.util.List;

public record ChangeSet(
        String plugin,
        String configRelativePath,
        String baseSchemaHash,
        String baseContentHash,
        List<KeyDelta> deltas,
        Instant createdAt,
        String admin) {
}
