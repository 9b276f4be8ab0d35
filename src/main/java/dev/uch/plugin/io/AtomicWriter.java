/*
 * Replaces a file in three steps: it writes the bytes to a uniquely named temp file beside the
 * target, forces that file to disk, then renames it over the target. On any I/O failure it deletes
 * the temp file.
 */
package dev.uch.plugin.io;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

public final class AtomicWriter {

    /**
     * Atomic write: tmp + fsync + rename.
     */
    public void write(Path target, byte[] bytes) throws IOException {
        Path dir = target.getParent();
        // The temp file sits in the target's directory so the move stays within one file system.
        // The target must have a parent, because resolve is called on it.
        Path tmp = dir.resolve(target.getFileName() + ".uch-tmp-" + UUID.randomUUID());
        try {
            Files.write(tmp, bytes,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.SYNC);
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
                ch.force(true);
            }
            // ATOMIC_MOVE throws if the file system cannot rename atomically, and that exception
            // leads into the cleanup below.
            Files.move(tmp, target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            throw e;
        }
    }
}
