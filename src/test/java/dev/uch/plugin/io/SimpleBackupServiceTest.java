package dev.uch.plugin.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SimpleBackupServiceTest {

    @TempDir Path tmp;

    @Test
    void snapshotListRestore() throws Exception {
        Path file = Files.createDirectories(tmp.resolve("plugins/Essentials/lang")).resolve("en.yml");
        Files.writeString(file, "a: 1\n");
        SimpleBackupService backups = new SimpleBackupService(tmp.resolve("backups"), tmp.resolve("plugins"), 5);

        BackupEntry e = backups.snapshot(file, "edit");
        Files.writeString(file, "a: 2\n");

        assertEquals(List.of(e), backups.list("Essentials", "lang/en.yml"));
        assertEquals("lang/en.yml", e.relativePath());
        assertTrue(backups.list("Other", null).isEmpty());
        backups.restore(e, file);
        assertEquals("a: 1\n", Files.readString(file));
        assertThrows(java.io.IOException.class, () -> backups.snapshot(tmp.resolve("x.yml"), "r"));
    }

    @Test
    void pruneKeepsNewestPerFile() throws Exception {
        Path a = Files.createDirectories(tmp.resolve("plugins/P")).resolve("a.yml");
        Path b = a.resolveSibling("b.yml");
        Files.writeString(a, "x");
        Files.writeString(b, "y");
        SimpleBackupService backups = new SimpleBackupService(tmp.resolve("backups"), tmp.resolve("plugins"), 2);
        BackupEntry[] as = new BackupEntry[4];
        for (int i = 0; i < 4; i++) {
            as[i] = backups.snapshot(a, "r" + i);
            Thread.sleep(2); // distinct createdAt, so "newest" is well defined
        }
        backups.snapshot(b, "only");

        assertEquals(2, backups.prune());
        assertEquals(List.of(as[3], as[2]), backups.list("P", "a.yml"));
        assertEquals(1, backups.list("P", "b.yml").size());
        assertFalse(Files.exists(as[0].absolutePath()));
    }
}
