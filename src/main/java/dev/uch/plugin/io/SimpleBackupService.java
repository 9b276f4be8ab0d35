package dev.uch.plugin.io;

import com.fasterxml.jackson.databind.ObjectMapper;
import dev.uch.plugin.util.PathUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Backup store in one flat folder: each snapshot is {@code <id>.yml} (the file's bytes) plus
 * {@code <id>.json} (its metadata), where the id is a UTC timestamp and a random suffix.
 */
public final class SimpleBackupService implements BackupService {

    /**
     * Fixed-width, zero-padded fields, so ids sort lexically in time order.
     */
    private static final DateTimeFormatter ID_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);

    /** Newest first; the id breaks ties between snapshots taken at the same instant. */
    private static final Comparator<BackupEntry> NEWEST_FIRST =
            Comparator.comparing(BackupEntry::createdAt).thenComparing(BackupEntry::id).reversed();

    /** Contents of a metadata file; createdAt is ISO-8601 text. */
    private record Meta(String plugin, String relativePath, String createdAt, long sizeBytes, String reason) {}

    private final ObjectMapper json = new ObjectMapper();
    private final Path backupDir;
    private final Path pluginsRoot;
    private final int keepPerFile;

    public SimpleBackupService(Path backupDir, Path pluginsRoot, int keepPerFile) {
        // Zero is allowed and makes prune() delete every snapshot.
        if (keepPerFile < 0) throw new IllegalArgumentException("keepPerFile must be >= 0");
        this.backupDir = backupDir;
        // Normalised once so it compares in the same form as the normalised file in snapshot().
        this.pluginsRoot = pluginsRoot.toAbsolutePath().normalize();
        this.keepPerFile = keepPerFile;
    }

    @Override
    public BackupEntry snapshot(Path file, String reason) throws IOException {
        // Normalising resolves ".." segments before the startsWith check.
        Path abs = file.toAbsolutePath().normalize();
        // Needs at least "<plugin>/<file>" below the plugins folder.
        if (!abs.startsWith(pluginsRoot) || pluginsRoot.relativize(abs).getNameCount() < 2) {
            throw new IOException("Not a plugin config file under " + pluginsRoot + ": " + file);
        }
        String rel = PathUtil.relativize(pluginsRoot, abs);
        // Split at the first slash: "X/sub/a.yml" gives plugin "X" and relativePath "sub/a.yml".
        int slash = rel.indexOf('/');
        String plugin = rel.substring(0, slash);
        String relativePath = rel.substring(slash + 1);

        // The whole file is held in memory; the same bytes go to the copy and into sizeBytes.
        byte[] bytes = Files.readAllBytes(abs);
        Instant now = Instant.now();
        // Millisecond time plus six hex digits from 24 random bits; if two ids still collide,
        // CREATE_NEW makes the second write throw.
        String id = ID_TIME.format(now) + "-"
                + String.format("%06x", ThreadLocalRandom.current().nextInt(1 << 24));

        Files.createDirectories(backupDir);
        Path copy = backupDir.resolve(id + ".yml");
        // The copy is written before the metadata, so list() never shows an entry without bytes.
        Files.write(copy, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        // If this write fails, the copy stays as an orphan that list() never shows.
        json.writeValue(backupDir.resolve(id + ".json").toFile(),
                new Meta(plugin, relativePath, now.toString(), bytes.length, reason));
        return new BackupEntry(id, plugin, relativePath, copy, now, bytes.length, reason);
    }

    @Override
    public List<BackupEntry> list(String plugin, String relativePathFilter) {
        List<BackupEntry> out = new ArrayList<>();
        // Only metadata files drive the listing, so a copy without its .json is invisible.
        try (DirectoryStream<Path> metas = Files.newDirectoryStream(backupDir, "*.json")) {
            for (Path meta : metas) {
                // Unreadable or incomplete metadata is skipped instead of failing the whole
                // listing.
                BackupEntry e = read(meta);
                if (e == null) continue;
                // A null filter matches everything.
                if (plugin != null && !plugin.equals(e.plugin())) continue;
                if (relativePathFilter != null && !relativePathFilter.equals(e.relativePath())) continue;
                out.add(e);
            }
        } catch (NoSuchFileException e) {
            // No snapshot was ever taken, so the folder does not exist yet.
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    @Override
    public void restore(BackupEntry entry, Path target) throws IOException {
        // The whole copy is read before the target is touched, so a missing copy throws and leaves
        // the target as it was.
        new AtomicWriter().write(target, Files.readAllBytes(entry.absolutePath()));
    }

    @Override
    public int prune() {
        // list() is newest first, so for each (plugin, relativePath) the first keepPerFile stay.
        Map<String, Integer> seen = new HashMap<>();
        int removed = 0;
        for (BackupEntry e : list(null, null)) {
            // "\0" keeps keys apart that a '/' would merge: ("a", "b/c") and ("a/b", "c").
            int n = seen.merge(e.plugin() + "\0" + e.relativePath(), 1, Integer::sum);
            // With keepPerFile 10, the eleventh and older snapshots of each file are deleted.
            if (n <= keepPerFile) continue;
            try {
                // The metadata goes first, so a failure part-way leaves an orphan copy, not an entry
                // without bytes.
                Files.deleteIfExists(backupDir.resolve(e.id() + ".json"));
                Files.deleteIfExists(e.absolutePath());
                // Counted once both deletes return, even when the files were already gone.
                removed++;
            } catch (IOException ignored) {
                // Left for the next prune.
            }
        }
        return removed;
    }

    /** Entry for one metadata file, or null if it cannot be read or is incomplete. */
    private BackupEntry read(Path meta) {
        String name = meta.getFileName().toString();
        // The "*.json" glob guarantees this suffix.
        String id = name.substring(0, name.length() - ".json".length());
        try {
            Meta m = json.readValue(meta.toFile(), Meta.class);
            // A missing createdAt becomes a NullPointerException, which the catch below turns into
            // null.
            Instant createdAt = Instant.parse(Objects.requireNonNull(m.createdAt()));
            return new BackupEntry(id, m.plugin(), m.relativePath(), backupDir.resolve(id + ".yml"),
                    createdAt, m.sizeBytes(), m.reason());
        } catch (IOException | RuntimeException e) {
            // Covers unreadable files, bad JSON, and a missing or malformed createdAt.
            return null;
        }
    }
}
