package dev.uch.plugin.audit;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Audit log kept as JSON lines in {@code audit.log}; rotate() renames it with a UTC timestamp.
 * All methods are synchronized, so one instance may be shared between threads.
 */
public final class FileAuditLog implements AuditLog {

    private static final DateTimeFormatter ROTATE_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);

    /**
     * Null fields are left out, so a Java null (e.g. no old value) reads back as null while a YAML
     * null value stays a NullNode.
     */
    private final ObjectMapper json = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private final Path auditDir;
    private final Path logFile;
    /**
     * Opened lazily by record() and null while closed.
     */
    private BufferedWriter writer;

    public FileAuditLog(Path auditDir) {
        this.auditDir = auditDir;
        this.logFile = auditDir.resolve("audit.log");
    }

    @Override
    public synchronized void record(AuditRecord entry) {
        try {
            if (writer == null) {
                Files.createDirectories(auditDir);
                writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            // Jackson escapes newlines inside strings, so each record stays on one line.
            writer.write(json.writeValueAsString(entry));
            writer.write('\n');
            // Flushed after every record, so each entry reaches the file before record() returns.
            writer.flush();
        } catch (IOException e) {
            // Write failures reach the caller as UncheckedIOException; the record is not kept
            // anywhere else.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized List<AuditRecord> query(AuditQuery filter) {
        List<AuditRecord> out = new ArrayList<>();
        // No log yet means an empty result, not an error.
        if (!Files.exists(logFile)) return out;
        try {
            // Only the current audit.log is read; files moved aside by rotate() are not searched.
            for (String line : Files.readAllLines(logFile, StandardCharsets.UTF_8)) {
                if (line.isBlank()) continue;
                AuditRecord r;
                try {
                    r = json.readValue(line, AuditRecord.class);
                } catch (IOException e) {
                    // A torn or hand-edited line is skipped rather than failing the whole query.
                    continue;
                }
                // With a since filter, records that have no timestamp are dropped.
                if (filter.since() != null
                        && (r.timestamp() == null || r.timestamp().isBefore(filter.since()))) continue;
                // Plugin names must match exactly, case included.
                if (filter.plugin() != null && !filter.plugin().equals(r.plugin())) continue;
                out.add(r);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Reversing first makes records with equal timestamps come out latest-written first.
        Collections.reverse(out);
        // reversed() turns nullsFirst into nulls last; List.sort is stable, so the earlier reverse
        // keeps ties latest-first.
        out.sort(Comparator.comparing(AuditRecord::timestamp,
                Comparator.nullsFirst(Comparator.<Instant>naturalOrder())).reversed());
        // A limit of zero or less means no limit; the copy lets the full list be freed.
        return filter.limit() > 0 && out.size() > filter.limit()
                ? new ArrayList<>(out.subList(0, filter.limit()))
                : out;
    }

    @Override
    public synchronized void rotate() {
        // Closed first so the writer does not keep appending to the moved file; the next record()
        // opens a fresh audit.log.
        close();
        if (!Files.exists(logFile)) return;
        try {
            // Two rotations in the same UTC millisecond pick the same name, and the second move
            // throws.
            Files.move(logFile, auditDir.resolve("audit-" + ROTATE_TIME.format(Instant.now()) + ".log"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void close() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // The next record() opens audit.log again.
            writer = null;
        }
    }
}
