/*
 * Registers the admin endpoints, each delegating to a HubLifecycle service and answering with a
 * small JSON map. Rescan and restore publish a HubEvent once their work is done, so subscribers
 * see the new state; prune and rotate publish nothing. Restore finds a backup by id in the full
 * list and snapshots the file it is about to overwrite before writing.
 */
package dev.uch.plugin.web.routes;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.io.BackupEntry;
import dev.uch.plugin.web.events.HubEvent;

import io.javalin.Javalin;
import io.javalin.http.NotFoundResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Under /api/v1/admin: rescan, backups list / restore / prune, audit rotate.
 */
public final class AdminRoutes {

    private final HubLifecycle lifecycle;

    public AdminRoutes(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    public void register(Javalin app) {
        app.post("/api/v1/admin/rescan", ctx -> {
            lifecycle.registryImpl().rescan();
            lifecycle.events().publish(HubEvent.of("registry.rescanned", null, null, null));
            // The plugin count comes from registry() while the config count and errors come from
            // registryImpl(), all read after the rescan finished.
            ctx.json(Map.of("plugins", lifecycle.registry().plugins().size(),
                    "configs", lifecycle.registryImpl().totalConfigs(),
                    "errors", lifecycle.registryImpl().lastErrors()));
        });
        // Both filters are optional; a missing query parameter goes to list as null. createdAt is
        // sent in its toString form.
        app.get("/api/v1/admin/backups", ctx -> ctx.json(lifecycle.backups()
                .list(ctx.queryParam("plugin"), ctx.queryParam("path")).stream()
                .map(b -> Map.of("id", b.id(), "plugin", b.plugin(), "path", b.relativePath(),
                        "createdAt", b.createdAt().toString(), "sizeBytes", b.sizeBytes(), "reason", b.reason()))
                .toList()));
        app.post("/api/v1/admin/backups/{id}/restore", ctx -> {
            String id = ctx.pathParam("id");
            // The id is found by a linear scan of the unfiltered list; an unknown id gives 404
            // before any file is touched.
            BackupEntry entry = lifecycle.backups().list(null, null).stream()
                    .filter(b -> b.id().equals(id)).findFirst()
                    .orElseThrow(() -> new NotFoundResponse("unknown backup " + id));
            // The target is rebuilt from the plugins root, the backup's plugin folder and its
            // relative path.
            Path target = lifecycle.pluginsRoot().resolve(entry.plugin()).resolve(entry.relativePath());
            // The current content is kept too, so a restore can itself be undone.
            if (Files.exists(target)) lifecycle.backups().snapshot(target, "pre-restore-" + id);
            lifecycle.backups().restore(entry, target);
            // The event carries the relative path as config and the backup id as detail.
            lifecycle.events().publish(HubEvent.of("backup.restored", entry.plugin(), entry.relativePath(), id));
            ctx.json(Map.of("restored", id));
        });
        // The body reports whatever prune returns under "removed".
        app.post("/api/v1/admin/backups/prune", ctx -> ctx.json(Map.of("removed", lifecycle.backups().prune())));
        app.post("/api/v1/admin/audit/rotate", ctx -> {
            lifecycle.audit().rotate();
            ctx.json(Map.of("rotated", true));
        });
    }
}
