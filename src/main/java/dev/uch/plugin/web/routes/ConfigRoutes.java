/*
 * Serves and saves one registered config file. GET returns the file's bytes, or none when the file
 * is absent, with the content hash as a quoted ETag. PUT runs a fixed pipeline: resolve the ref,
 * compare If-Match with the current hash, parse the body twice (to a JsonNode for writing and to a
 * SnakeYAML node tree for validation and diffing), validate if a schema exists, snapshot a backup,
 * write, then record one audit entry per changed key and publish config.saved. A failure before
 * the backup leaves the file as it was.
 */
package dev.uch.plugin.web.routes;

import com.fasterxml.jackson.databind.JsonNode;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.audit.AuditRecord;
import dev.uch.plugin.io.BackupEntry;
import dev.uch.plugin.io.SimpleBackupService;
import dev.uch.plugin.io.SimpleYamlIO;
import dev.uch.plugin.model.ConfigFileRef;
import dev.uch.plugin.model.SchemaDoc;
import dev.uch.plugin.util.JsonNodeUtil;
import dev.uch.plugin.validation.ConfigValidatorChain;
import dev.uch.plugin.validation.ValidationReport;
import dev.uch.plugin.web.ConflictException;
import dev.uch.plugin.web.PreconditionRequiredException;
import dev.uch.plugin.web.ValidationException;
import dev.uch.plugin.web.events.HubEvent;

import io.javalin.Javalin;
import io.javalin.http.BadRequestResponse;
import io.javalin.http.Context;
import io.javalin.http.NotFoundResponse;

import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.lowlevel.Compose;
import org.snakeyaml.engine.v2.common.FlowStyle;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Tag;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * GET and PUT /api/v1/configs/{plugin}/{path...}: the raw YAML with its content hash as ETag,
 * and a save guarded by If-Match, the schema, a backup, an atomic write and the audit log.
 */
public final class ConfigRoutes {

    private final HubLifecycle lifecycle;
    private final SimpleYamlIO yaml;
    private final SimpleBackupService backups;
    /**
     * One validator chain per ConfigRoutes, built from the defaults and reused for every save.
     */
    private final ConfigValidatorChain validator = ConfigValidatorChain.defaults();

    public ConfigRoutes(HubLifecycle lifecycle, SimpleYamlIO yaml, SimpleBackupService backups) {
        this.lifecycle = lifecycle;
        this.yaml = yaml;
        this.backups = backups;
    }

    public void register(Javalin app) {
        app.get("/api/v1/configs/{plugin}/<path>", ctx -> {
            ConfigFileRef ref = ref(ctx);
            // The ETag is the same hash that save compares If-Match against, wrapped in quotes.
            ctx.header("ETag", "\"" + yaml.contentHash(ref.absolutePath()) + "\"");
            ctx.contentType("application/yaml");
            ctx.result(Files.exists(ref.absolutePath()) ? Files.readAllBytes(ref.absolutePath()) : new byte[0]);
        });
        app.put("/api/v1/configs/{plugin}/<path>", this::save);
    }

    private ConfigFileRef ref(Context ctx) {
        String plugin = ctx.pathParam("plugin");
        String path = ctx.pathParam("path");
        // Only configs the registry returns are reachable; any other plugin/path pair gives 404.
        return lifecycle.registry().config(plugin, path)
                .orElseThrow(() -> new NotFoundResponse("unknown config " + plugin + "/" + path));
    }

    private void save(Context ctx) throws IOException {
        ConfigFileRef ref = ref(ctx);
        String ifMatch = ctx.header("If-Match");
        // A save without If-Match is refused outright rather than treated as unconditional.
        if (ifMatch == null || ifMatch.isBlank()) {
            throw new PreconditionRequiredException("If-Match with the config's ETag is required");
        }
        String current = yaml.contentHash(ref.absolutePath());
        // Normalisation strips a leading W/ and every quote, so "abc", W/"abc" and abc all match
        // hash abc; a mismatch means the file was written since the client read it.
        if (!current.equals(ifMatch.replaceFirst("^W/", "").replace("\"", "").trim())) {
            throw new ConflictException("config changed since it was read; reload it");
        }
        JsonNode proposed;
        try {
            // This JsonNode is the tree that is written to disk.
            proposed = yaml.fromYamlString(ctx.body());
        } catch (IOException e) {
            throw new BadRequestResponse("body is not valid YAML: " + e.getMessage());
        }
        // A scalar or list at the top level is refused; only a mapping can be saved.
        if (!proposed.isObject()) throw new BadRequestResponse("body must be a YAML mapping");

        // The same text is composed again as SnakeYAML nodes, which the validator and the diff
        // work on.
        MappingNode proposedNodes = compose(ctx.body());
        SchemaDoc schema = lifecycle.registry().schema(ref.plugin(), ref.relativePath());
        // With no schema, any mapping is saved without checks.
        if (schema != null) {
            ValidationReport report = validator.validate(proposedNodes, schema);
            if (!report.isSavable()) throw new ValidationException(report);
        }

        // The old text is read before the write so the diff compares against what was on disk; an
        // absent file diffs as an empty mapping.
        String oldText = Files.exists(ref.absolutePath()) ? Files.readString(ref.absolutePath()) : "";
        // The backup is taken before the write, and its id goes back to the client for a later
        // restore.
        BackupEntry backup = backups.snapshot(ref.absolutePath(), "pre-save");
        yaml.write(ref.absolutePath(), proposed);

        Map<String, JsonNode> before = JsonNodeUtil.flattenMapping(compose(oldText));
        Map<String, JsonNode> after = JsonNodeUtil.flattenMapping(proposedNodes);
        List<String> changed = changedKeys(before, after);
        for (String key : changed) {
            // One record per changed key, marked SAVED_ONLY with actor "web"; before or after is
            // null for an added or removed key, and the Idempotency-Key header may be null.
            lifecycle.audit().record(new AuditRecord(Instant.now(), "web", ctx.ip(), ref.plugin(),
                    ref.relativePath(), key, before.get(key), after.get(key),
                    AuditRecord.ApplyStatus.SAVED_ONLY, ctx.header("Idempotency-Key"), null));
        }
        lifecycle.events().publish(HubEvent.of("config.saved", ref.plugin(), ref.relativePath(),
                changed.size() + " keys changed"));

        // The hash is read from the file as written, so it matches what a following GET returns.
        String etag = yaml.contentHash(ref.absolutePath());
        ctx.header("ETag", "\"" + etag + "\"");
        ctx.json(Map.of("etag", etag, "backupId", backup.id(), "changed", changed));
    }

    /** Keys whose value differs, leaving out sections whose change shows in their own keys. */
    private static List<String> changedKeys(Map<String, JsonNode> before, Map<String, JsonNode> after) {
        // A LinkedHashSet keeps the old keys in order first, then keys that only exist after the
        // save.
        Set<String> keys = new LinkedHashSet<>(before.keySet());
        keys.addAll(after.keySet());
        List<String> changed = new ArrayList<>();
        for (String k : keys) {
            JsonNode a = before.get(k);
            JsonNode b = after.get(k);
            if (Objects.equals(a, b)) continue;
            // Only object-to-object pairs are skipped, so a section that turns into a scalar or
            // disappears is still reported.
            if (a != null && b != null && a.isObject() && b.isObject()) continue;
            changed.add(k);
        }
        return changed;
    }

    private static MappingNode compose(String text) {
        // Empty text or a document whose root is not a mapping yields an empty block mapping, so
        // callers never get null.
        return new Compose(LoadSettings.builder().build()).composeString(text)
                .filter(MappingNode.class::isInstance).map(MappingNode.class::cast)
                .orElseGet(() -> new MappingNode(Tag.MAP, new ArrayList<>(), FlowStyle.BLOCK));
    }
}
