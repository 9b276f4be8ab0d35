/*
 * Metadata for one stored backup snapshot, as returned by BackupService.snapshot.
 */
package dev.uch.plugin.io;

import java.nio.file.Path;
import java.time.Instant;

public record BackupEntry(
        String id,
        String plugin,
        String relativePath,
        Path absolutePath,
        Instant createdAt,
        long sizeBytes,
        String reason
) {}
