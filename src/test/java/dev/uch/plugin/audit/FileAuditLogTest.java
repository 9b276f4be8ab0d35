/*
 * Checks that FileAuditLog queries return records newest first, filtered by time and plugin and
 * cut by a limit, and that rotate leaves an empty active log with exactly one archived file
 * starting with "audit-".
 */
package dev.uch.plugin.audit;

import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.NullNode;
import dev.uch.plugin.audit.AuditLog.AuditQuery;
import dev.uch.plugin.audit.AuditRecord.ApplyStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FileAuditLogTest {

    @TempDir Path tmp;

    /**
     * Records built here differ only in their second and plugin.
     */
    private static AuditRecord rec(long second, String plugin) {
        return new AuditRecord(Instant.ofEpochSecond(second), "admin", "127.0.0.1", plugin, "config.yml",
                "k", null, NullNode.instance, ApplyStatus.APPLIED, "idem", "sess");
    }

    @Test
    void queryFiltersNewestFirst() {
        try (FileAuditLog log = new FileAuditLog(tmp.resolve("audit"))) {
            AuditRecord r1 = rec(1, "A"), r2 = rec(2, "B"), r3 = rec(3, "A");
            AuditRecord r4 = new AuditRecord(Instant.ofEpochSecond(4), "admin", null, "A", "config.yml",
                    "k", IntNode.valueOf(1), IntNode.valueOf(2), ApplyStatus.FAILED, null, null);
            // Written out of time order, so the expected lists show query sorts by time rather
            // than by insertion.
            for (AuditRecord r : List.of(r3, r1, r4, r2)) log.record(r);

            // A limit of 0 returns every record.
            assertEquals(List.of(r4, r3, r2, r1), log.query(new AuditQuery(null, null, 0)));
            // r1 is dropped by the time bound and r2 by the plugin filter, leaving r4 and r3.
            assertEquals(List.of(r4, r3), log.query(new AuditQuery(Instant.ofEpochSecond(2), "A", 0)));
            // A limit of 1 keeps only the newest match.
            assertEquals(List.of(r4), log.query(new AuditQuery(null, "A", 1)));
        }
    }

    @Test
    void rotateStartsEmptyLog() throws Exception {
        try (FileAuditLog log = new FileAuditLog(tmp)) {
            log.record(rec(1, "A"));
            log.rotate();
            assertTrue(log.query(new AuditQuery(null, null, 0)).isEmpty());
            log.record(rec(2, "A"));
            assertEquals(1, log.query(new AuditQuery(null, null, 0)).size());
            try (var files = Files.list(tmp)) {
                assertEquals(1, files.filter(p -> p.getFileName().toString().startsWith("audit-")).count());
            }
        }
    }
}
