package dev.uch.plugin.migration;

import com.fasterxml.jackson.databind.node.IntNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.uch.api.ReloadPolicy;
import dev.uch.plugin.audit.AuditLog;
import dev.uch.plugin.audit.AuditRecord;
import dev.uch.plugin.io.BackupEntry;
import dev.uch.plugin.io.BackupService;
import dev.uch.plugin.io.SimpleYamlIO;
import dev.uch.plugin.io.SnakeYamlIO;
import dev.uch.plugin.model.ConfigFileRef;
import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.model.SchemaDoc;
import dev.uch.plugin.validation.ConfigValidatorChain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class YamlMigrationEngineTest {

    private static final MigrationDef STEP1 = new MigrationDef(1, 2, List.of(new RenameTransform("port", "server.port")));
    private static final MigrationDef STEP2 = new MigrationDef(2, 3, List.of(new RemoveTransform("legacy")));

    @TempDir Path dir;
    private Path file;
    private YamlMigrationEngine engine;

    @BeforeEach
    void setUp() throws Exception {
        file = dir.resolve("config.yml");
        Files.writeString(file, "configVersion: 1\nport: 8080\nlegacy: x\n");
        BackupService backups = new BackupService() {
            public BackupEntry snapshot(Path f, String r) { return new BackupEntry("b1", "p", "c", f, Instant.now(), 0, r); }
            public List<BackupEntry> list(String p, String f) { return List.of(); }
            public void restore(BackupEntry e, Path t) {}
            public int prune() { return 0; }
        };
        AuditLog audit = new AuditLog() {
            public void record(AuditRecord e) {}
            public List<AuditRecord> query(AuditQuery q) { return List.of(); }
            public void rotate() {}
            public void close() {}
        };
        engine = new YamlMigrationEngine(new SnakeYamlIO(), backups, ConfigValidatorChain.defaults(), audit,
                TransformRegistry.defaults());
    }

    /** A v3 schema with server.port, capped at 100 (so 8080 fails validation) when tight is set. */
    private static SchemaDoc schema(boolean tight, MigrationDef... steps) {
        KeySchema port = new KeySchema("server.port", new FieldType.IntType(1, tight ? 100 : 65535),
                IntNode.valueOf(1), null, ReloadPolicy.HOT, List.of(), Set.of());
        return new SchemaDoc(1, 3, null, null, "h", 0, null, Map.of("server.port", port),
                List.of(), List.of(), List.of(), List.of(steps));
    }

    private MigrationResult migrate(SchemaDoc schema, int from) throws MigrationException {
        return engine.migrate(ConfigFileRef.scanned("p", "config.yml", file), schema, from, "admin");
    }

    @Test
    void chainRunsAndWritesTargetVersion() throws Exception {
        assertEquals(MigrationResult.success("b1", 1, 3, 2, 0), migrate(schema(false, STEP2, STEP1), 1));
        var written = new SimpleYamlIO().read(file);
        assertEquals(3, written.path("configVersion").asInt());
        assertEquals(8080, written.path("server").path("port").asInt());
        assertTrue(written.path("legacy").isMissingNode());
    }

    @Test
    void refusalsLeaveFileUnchanged() throws Exception {
        String before = Files.readString(file);
        assertTrue(assertThrows(MigrationException.class, () -> migrate(schema(false, STEP1, STEP2), 4))
                .getMessage().contains("newer"));
        assertTrue(assertThrows(MigrationException.class, () -> migrate(schema(false, STEP2), 1))
                .getMessage().contains("no migration defined for v1"));
        assertTrue(assertThrows(MigrationException.class, () -> migrate(schema(false, new MigrationDef(1, 1, List.of())), 1))
                .getMessage().contains("does not progress"));
        assertNotNull(assertThrows(MigrationException.class, () -> migrate(schema(true, STEP1, STEP2), 1)).report());
        assertEquals(before, Files.readString(file));
    }
}
