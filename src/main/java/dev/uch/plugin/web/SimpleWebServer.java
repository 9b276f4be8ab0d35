package dev.uch.plugin.web;

import io.javalin.Javalin;
import io.javalin.http.staticfiles.Location;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.io.SimpleBackupService;
import dev.uch.plugin.io.SimpleYamlIO;
import dev.uch.plugin.web.auth.SimpleTokenStore;
import dev.uch.plugin.web.filters.SimpleAuthFilter;
import dev.uch.plugin.web.routes.ConfigRoutes;
import dev.uch.plugin.web.routes.PluginRoutes;
import dev.uch.plugin.web.routes.StatusRoutes;

/**
 * Minimal Javalin wiring: static dashboard assets, a token-auth filter
 * on the /api/v1 surface, and the status, plugin and config routes.
 */
public final class SimpleWebServer implements AutoCloseable {

    private final HubLifecycle lifecycle;
    private final SimpleTokenStore tokens;
    private final SimpleYamlIO yaml;
    private final SimpleBackupService backups;
    private final String bindAddress;
    private final int port;
    private Javalin app;

    public SimpleWebServer(HubLifecycle lifecycle,
                           SimpleTokenStore tokens,
                           SimpleYamlIO yaml,
                           SimpleBackupService backups,
                           String bindAddress,
                           int port) {
        this.lifecycle = lifecycle;
        this.tokens = tokens;
        this.yaml = yaml;
        this.backups = backups;
        this.bindAddress = bindAddress;
        this.port = port;
    }

    /**
     * Builds and binds a new Javalin instance on each call; close() stops it.
     */
    public void start() {
        app = Javalin.create(cfg -> {
            cfg.http.defaultContentType = "application/json";
            cfg.showJavalinBanner = false;
            cfg.staticFiles.add(sf -> {
                sf.hostedPath = "/dashboard";
                sf.directory  = "/dashboard";
                sf.location   = Location.CLASSPATH;
            });
        });

        // Plain redirect for "/" to "/dashboard/" — keeps the root URL
        // discoverable without needing a full SPA router.
        app.get("/", ctx -> ctx.redirect("/dashboard/"));

        // Single auth filter on the full /api/v1 surface. Ping does NOT
        // require auth — we use it for a "is the hub up?" probe.
        SimpleAuthFilter auth = new SimpleAuthFilter(tokens);
        // The exemption is an exact path match, so only "/api/v1/ping" itself skips the token
        // check.
        app.before("/api/v1/*", ctx -> {
            if ("/api/v1/ping".equals(ctx.path())) return;
            auth.handle(ctx);
        });

        new StatusRoutes(lifecycle).register(app);
        new PluginRoutes(lifecycle).register(app);
        new ConfigRoutes(lifecycle, yaml, backups).register(app);

        app.events(e -> {
            // Logs the configured port, which can differ from port() when the configured port is
            // 0.
            e.serverStarted(() -> lifecycle.logger()
                .info("UCH: dashboard ready on http://" + bindAddress + ":" + port + "/dashboard/"));
            e.serverStopped(() -> lifecycle.logger().info("UCH: dashboard stopped"));
        });

        app.start(bindAddress, port);
    }

    @Override
    public void close() {
        // After the first call, repeated calls do nothing. Calling close() before start() also
        // does nothing.
        if (app != null) { app.stop(); app = null; }
    }

    /**
     * Returns -1 before start and after close; otherwise the port actually bound.
     */
    public int port() { return app == null ? -1 : app.port(); }

    public boolean isRunning() { return app != null; }
}
