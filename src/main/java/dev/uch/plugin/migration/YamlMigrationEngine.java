/*
 * Upgrades one plugin config file from an older configVersion to the version its schema declares.
 * migrate first resolves the chain of schema steps and checks that every transform kind is
 * registered, so bad definitions fail before any I/O. Next it snapshots the file, parses it, and
 * applies every step to one in-memory node tree. Then it stamps the new configVersion and
 * validates. Only after all that does it write atomically and record an audit entry. Every failure
 * after the snapshot is a MigrationException whose message carries the backup id.
 */
package dev.uch.plugin.migration;

import org.snakeyaml.engine.v2.common.ScalarStyle;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.NodeTuple;
import org.snakeyaml.engine.v2.nodes.ScalarNode;
import org.snakeyaml.engine.v2.nodes.Tag;

import dev.uch.plugin.audit.AuditLog;
import dev.uch.plugin.audit.AuditRecord;
import dev.uch.plugin.io.BackupEntry;
import dev.uch.plugin.io.BackupService;
import dev.uch.plugin.io.YamlIO;
import dev.uch.plugin.io.YamlParseException;
import dev.uch.plugin.model.ConfigFileRef;
import dev.uch.plugin.model.SchemaDoc;
import dev.uch.plugin.validation.ConfigValidatorChain;
import dev.uch.plugin.validation.ValidationReport;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class YamlMigrationEngine {

    private final YamlIO yamlIO;
    private final BackupService backups;
    private final ConfigValidatorChain validator;
    private final AuditLog audit;
    private final TransformRegistry transforms;

    public YamlMigrationEngine(YamlIO yamlIO,
                               BackupService backups,
                               ConfigValidatorChain validator,
                               AuditLog audit,
                               TransformRegistry transforms) {
        this.yamlIO = yamlIO;
        this.backups = backups;
        this.validator = validator;
        this.audit = audit;
        this.transforms = transforms;
    }

    /**
     * fromVersion comes from the caller; this method does not read it from the file. Equal
     * versions return NOOP before the backup or the parse. admin is passed only to the audit
     * record.
     */
    public MigrationResult migrate(ConfigFileRef file, SchemaDoc schema, int fromVersion, String admin)
            throws MigrationException {

        int targetVersion = schema.configVersion();
        if (fromVersion == targetVersion) return MigrationResult.noop(fromVersion);
        // A file newer than the schema is refused, because the chain only walks upward.
        if (fromVersion > targetVersion) {
            throw new MigrationException("source file is newer (v" + fromVersion + ") than schema (v" + targetVersion + "); downgrade not supported");
        }

        // Build the chain up-front so we fail-fast before any I/O.
        List<MigrationStep> chain = buildChain(schema, fromVersion, targetVersion);
        // Pre-flight transform-kind check
        for (int i = 0; i < chain.size(); i++) {
            // Step indexes are zero-based: an unknown kind in the second step of a v2→v3→v4 chain
            // is reported as step 1 (v3→v4).
            for (Transform t : chain.get(i).transforms()) {
                if (!transforms.knows(t.kind())) {
                    throw new MigrationException("unknown transform '" + t.kind() + "' in step " + i + " (v" + chain.get(i).from() + "→v" + chain.get(i).to() + ")");
                }
            }
        }

        // Backup precedes everything that can mutate the file.
        BackupEntry backup;
        try {
            // The snapshot is taken before the file is even read, so a backup failure stops the
            // migration with nothing touched. The reason text reads like pre-migration-v2-to-v4.
            backup = backups.snapshot(file.absolutePath(), "pre-migration-v" + fromVersion + "-to-v" + targetVersion);
        } catch (IOException e) {
            throw new MigrationException("backup failed; migration aborted to protect data", e);
        }

        MappingNode working;
        try {
            // A parse failure here also leaves the file untouched, and the message points to the
            // backup already taken.
            working = yamlIO.readNodes(file.absolutePath());
        } catch (YamlParseException e) {
            throw new MigrationException("source file cannot be parsed; original kept, backup=" + backup.id(), e);
        }

        // Run the chain in order.
        for (int i = 0; i < chain.size(); i++) {
            MigrationStep step = chain.get(i);
            // Each step gets a context holding its own from and to versions, not the overall
            // range; the schema is the same for every step.
            TransformContext ctx = new TransformContext(schema, step.from(), step.to());
            try {
                for (Transform t : step.transforms()) {
                    // Transforms mutate working in place, so a mid-chain failure leaves the tree
                    // half migrated. That tree is simply dropped, because nothing has been written
                    // yet.
                    transforms.executor(t.kind()).execute(t, working, ctx);
                }
            } catch (TransformException e) {
                throw new MigrationException("migration step " + i + " (v" + step.from() + "→v" + step.to() + ") failed; original kept, backup=" + backup.id(), e);
            }
        }

        // Ensure configVersion is at the target.
        writeConfigVersion(working, targetVersion);

        // Post-transform validation gate — refuse the write if anything errors.
        ValidationReport report = validator.validate(working, schema);
        // Validation sees the tree after configVersion was stamped. An unsavable report is
        // attached to the exception so callers can show its errors.
        if (!report.isSavable()) {
            throw new MigrationException(
                    "post-migration validation failed with " + report.errors().size()
                            + " errors; original file kept, backup=" + backup.id(),
                    report
            );
        }

        try {
            // The file is written only after every transform and validation has passed.
            yamlIO.writeAtomic(file.absolutePath(), working);
        } catch (IOException e) {
            throw new MigrationException(
                    "atomic write failed after successful validation; original preserved by atomic-rename guarantee, backup=" + backup.id(),
                    e
            );
        }

        // The audit entry is recorded only after a successful write; any earlier failure leaves no
        // audit record.
        audit.record(new AuditRecord(
                Instant.now(),
                admin,
                null,
                file.plugin(),
                file.relativePath(),
                "<migration v" + fromVersion + "→v" + targetVersion + ">",
                null,
                null,
                AuditRecord.ApplyStatus.APPLIED,
                null,
                null
        ));

        // stepsRun is the chain length and warnings is the count of validation warnings.
        return MigrationResult.success(backup.id(), fromVersion, targetVersion, chain.size(), report.warnings().size());
    }

    /**
     * Follows the migrations from version to version until reaching to. With target 4 and
     * migrations 1→2 and 2→4, starting at 1 yields [1→2, 2→4]. If no migration starts at the
     * current version, the chain fails. When several start at the same version, the first in list
     * order wins.
     */
    private List<MigrationStep> buildChain(SchemaDoc schema, int from, int to) throws MigrationException {
        List<MigrationStep> chain = new ArrayList<>();
        int current = from;
        while (current < to) {
            int fromCursor = current;
            MigrationDef def = schema.migrations().stream()
                    .filter(m -> m.from() == fromCursor)
                    .findFirst()
                    .orElseThrow(() -> new MigrationException(
                            "no migration defined for v" + fromCursor
                                    + "; contact plugin author (migrationNotes: "
                                    + Optional.ofNullable(schema.migrationNotes()).orElse("<none>") + ")"
                    ));
            // Without this guard, a step like 3→3 or 3→2 would loop forever.
            if (def.to() <= current) {
                throw new MigrationException("migration step v" + def.from() + "→v" + def.to() + " does not progress");
            }
            chain.add(new MigrationStep(def.from(), def.to(), def.transforms()));
            current = def.to();
        }
        // A step that jumps past the target, such as 2→5 toward 4, ends the loop at 5 and is
        // rejected here.
        if (current != to) {
            throw new MigrationException("migration chain ends at v" + current + " but schema expects v" + to);
        }
        // Returns an unmodifiable copy of the resolved steps.
        return List.copyOf(chain);
    }

    /**
     * Only top-level keys are searched, matched by scalar text. An existing pair keeps its
     * original key node and gets a plain int value.
     */
    private void writeConfigVersion(MappingNode root, int version) {
        ScalarNode newVal = new ScalarNode(Tag.INT, String.valueOf(version), ScalarStyle.PLAIN);
        ScalarNode key = new ScalarNode(Tag.STR, "configVersion", ScalarStyle.PLAIN);
        // Replace existing pair if present; else insert at the top.
        for (int i = 0; i < root.getValue().size(); i++) {
            NodeTuple t = root.getValue().get(i);
            if (t.getKeyNode() instanceof ScalarNode s && "configVersion".equals(s.getValue())) {
                root.getValue().set(i, new NodeTuple(t.getKeyNode(), newVal));
                return;
            }
        }
        // When the key is absent, it is inserted at index 0 so configVersion becomes the first
        // top-level entry.
        root.getValue().add(0, new NodeTuple(key, newVal));
    }
}
