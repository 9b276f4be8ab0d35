/*
 * A snapshot of one config file's location, size, modification time and status, built by probing
 * the filesystem once.
 */
package dev.uch.plugin.model;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Describes a config file on disk together with its size, modification time
 * and status as seen when it was scanned.
 */
public record ConfigFileRef(
        String plugin,
        String relativePath,
        Path absolutePath,
        Charset encoding,
        Instant lastModified,
        long sizeBytes,
        ConfigStatus status) {

    public static ConfigFileRef scanned(String plugin, String relativePath, Path absolute) {
        // These defaults stay in place when the file is missing: epoch time and size zero.
        Instant mtime = Instant.EPOCH;
        long size = 0L;
        ConfigStatus status = ConfigStatus.LOADED;
        try {
            if (!Files.exists(absolute)) {
                status = ConfigStatus.MISSING;
            } else {
                size = Files.size(absolute);
                mtime = Files.getLastModifiedTime(absolute).toInstant();
                // A file that exists but holds zero bytes is marked EMPTY, and its mtime is still
                // recorded.
                if (size == 0L) status = ConfigStatus.EMPTY;
            }
        } catch (java.io.IOException e) {
            // An I/O failure while reading size or mtime is reported as PARSE_ERROR, and any size
            // already read before the failure is kept.
            status = ConfigStatus.PARSE_ERROR;
        }
        // This factory always records UTF-8 as the encoding, whatever the file holds.
        return new ConfigFileRef(plugin, relativePath, absolute, StandardCharsets.UTF_8,
                mtime, size, status);
    }
}
