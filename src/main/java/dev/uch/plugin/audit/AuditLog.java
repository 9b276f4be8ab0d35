/*
 * Closeable store contract for audit entries: record them, query them by start time, plugin and
 * limit, and rotate storage.
 */
package dev.uch.plugin.audit;

import java.time.Instant;
import java.util.List;

public interface AuditLog extends AutoCloseable {
    void record(AuditRecord entry);
    List<AuditRecord> query(AuditQuery filter);
    void rotate();
    @Override void close();

    record AuditQuery(Instant since, String plugin, int limit) {}
}
