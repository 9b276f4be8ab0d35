/*
 * Read-only listings of the plugins the registry knows and of one plugin's configs, each entry
 * mapped to a small JSON object. Counts and entries are read from the registry at request time.
 */
package dev.uch.plugin.web.routes;

import dev.uch.plugin.HubLifecycle;

import io.javalin.Javalin;
import io.javalin.http.NotFoundResponse;

import java.util.Map;

/** GET /api/v1/plugins and GET /api/v1/plugins/{plugin}/configs. */
public final class PluginRoutes {

    private final HubLifecycle lifecycle;

    public PluginRoutes(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    public void register(Javalin app) {
        // Each plugin's config count is a separate registry lookup by name.
        app.get("/api/v1/plugins", ctx -> ctx.json(lifecycle.registry().plugins().stream()
                .map(p -> Map.of("name", p.name(), "version", p.version(), "enabled", p.enabled(),
                        "configs", lifecycle.registry().configs(p.name()).size()))
                .toList()));
        app.get("/api/v1/plugins/{plugin}/configs", ctx -> {
            String plugin = ctx.pathParam("plugin");
            // An unknown plugin gives 404; a known plugin with no configs gets an empty list.
            if (lifecycle.registry().plugin(plugin).isEmpty()) throw new NotFoundResponse("unknown plugin " + plugin);
            // status is sent as the enum constant's name and lastModified in its toString form.
            ctx.json(lifecycle.registry().configs(plugin).stream()
                    .map(c -> Map.of("path", c.relativePath(), "sizeBytes", c.sizeBytes(),
                            "status", c.status().name(), "lastModified", c.lastModified().toString()))
                    .toList());
        });
    }
}
