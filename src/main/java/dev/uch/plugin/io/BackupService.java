package dev.uch.plugin.io;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Snapshots config files before changes and restores them later by entry.
 */
public interface BackupService {

    /** Snapshot the given file to the backup store, return the metadata entry. */
    BackupEntry snapshot(Path file, String reason) throws IOException;

    /** List snapshots for a plugin. */
    List<BackupEntry> list(String plugin, String relativePathFilter);

    /** Restore the given entry to a target file. */
    void restore(BackupEntry entry, Path target) throws IOException;

    /** Prune old snapshots. Returns the count removed. */
    int prune();
}
