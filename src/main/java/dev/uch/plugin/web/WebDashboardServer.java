package dev.uch.plugin.web;

import io.javalin.Javalin;
import io.javalin.config.JavalinConfig;
import io.javalin.http.staticfiles.Location;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.web.events.HubEvent;
import dev.uch.plugin.web.events.SseBroadcaster;
import dev.uch.plugin.web.events.WebSocketBroadcaster;
import dev.uch.plugin.web.filters.CsrfFilter;
import dev.uch.plugin.web.filters.RateLimitFilter;
import dev.uch.plugin.web.filters.SimpleAuthFilter;
import dev.uch.plugin.web.routes.AdminRoutes;
import dev.uch.plugin.web.routes.AuditRoutes;
import dev.uch.plugin.web.routes.ConfigRoutes;
import dev.uch.plugin.web.routes.PluginRoutes;
import dev.uch.plugin.web.routes.StatusRoutes;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

/**
 * Embedded HTTP/SSE/WebSocket server that backs the web dashboard.
 * Entry points: {@link #start()} and {@link #close()}.
 *
 * <h2>Bind-safety contract</h2>
 * This server refuses to start if:
 * <ul>
 *   <li>{@code bindAddress} is not loopback and {@code tlsEnabled=false}
 *       and {@code allowInsecureRemote=false}</li>
 *   <li>the configured port wouldn't bind (caught by Jetty)</li>
 * </ul>
 *
 * <h2>Shutdown</h2>
 * {@link #stop()} closes the lifecycle event subscription first, then
 * asks Javalin to stop.
 */
public final class WebDashboardServer implements AutoCloseable {

    private final HubLifecycle lifecycle;
    private final WebConfig cfg;
    /**
     * One broadcaster of each kind per server. The endpoints register clients on them, and the
     * event bridge fans events out to them.
     */
    private final SseBroadcaster sse = new SseBroadcaster();
    private final WebSocketBroadcaster ws = new WebSocketBroadcaster();

    /**
     * Volatile so isRunning and boundPort called from other threads see start and stop.
     */
    private volatile Javalin app;
    private AutoCloseable eventSub;

    public WebDashboardServer(HubLifecycle lifecycle, WebConfig cfg) {
        this.lifecycle = lifecycle;
        this.cfg = cfg;
    }

    /** Start the server, unless disabled by config. */
    public void start() {
        // When disabled, nothing is created: app stays null and isRunning() is false.
        if (!cfg.enabled()) {
            lifecycle.logger().info("UCH: web layer disabled by config (web.enabled=false)");
            return;
        }
        // Runs before Javalin is created, so a refusal leaves nothing to stop.
        enforceBindSafety();

        // Create Javalin with the Jetty/TLS hooks applied before bind.
        app = Javalin.create(this::configureJavalin);

        // ---- Lifecycle logging --------------------------------------
        app.events(e -> {
            e.serverStarted(() -> lifecycle.logger()
                .info("UCH: dashboard ready on " + (cfg.tlsEnabled() ? "https://" : "http://") +
                      cfg.bindAddress() + ":" + cfg.port() + "/dashboard/"));
            e.serverStopped(() -> lifecycle.logger().info("UCH: dashboard stopped"));
        });

        // Before-handlers run in registration order, so installFilters fixes the order of the
        // chain.
        installFilters(app);
        installRoutes(app);
        installEventChannels(app);
        installErrorMappers(app);

        // ---- Event bridge: lifecycle events -> SSE + WebSocket ------
        eventSub = lifecycle.events().subscribe(this::broadcast);

        // The subscription already exists, so a failed bind calls stop() to close it and drop the
        // app before rethrowing.
        try {
            app.start(cfg.bindAddress(), cfg.port());
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
    }

    @Override
    public void close() { stop(); }

    public void stop() {
        // The subscription is closed first so no event reaches the broadcasters during shutdown. A
        // failure while closing it is ignored so the server still stops.
        try { if (eventSub != null) eventSub.close(); } catch (Exception ignored) {}
        // Nulling app makes repeated stop() calls skip Javalin.
        if (app != null) { app.stop(); app = null; }
    }

    public boolean isRunning() { return app != null; }

    /**
     * Returns -1 when not running.
     */
    public int boundPort() { return app == null ? -1 : app.port(); }

    // ------------------------------------------------------------------
    // Bind-safety check.
    // ------------------------------------------------------------------
    private void enforceBindSafety() {
        boolean loopback;
        try {
            InetAddress addr = InetAddress.getByName(cfg.bindAddress());
            loopback = addr.isLoopbackAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(
                "UCH: bind address '" + cfg.bindAddress() + "' is unresolvable", e);
        }
        if (!loopback && !cfg.tlsEnabled() && !cfg.allowInsecureRemote()) {
            throw new IllegalStateException(
                "UCH refuses to start: bind " + cfg.bindAddress() + " is not loopback and TLS is not enabled. " +
                "Either bind to 127.0.0.1, set tls.enabled: true with a cert, " +
                "or (NOT recommended) set tls.allowInsecure: true.");
        }
        // Allowed, but logged as severe on every start.
        if (!loopback && !cfg.tlsEnabled() && cfg.allowInsecureRemote()) {
            lifecycle.logger().severe("UCH: running plaintext HTTP on non-loopback bind " +
                cfg.bindAddress() + " because tls.allowInsecure=true. This is strongly discouraged.");
        }
    }

    // ------------------------------------------------------------------
    // Javalin config — request limits, timeouts, Jetty headers, TLS.
    // ------------------------------------------------------------------
    private void configureJavalin(JavalinConfig j) {
        j.useVirtualThreads = true;
        j.http.defaultContentType = "application/json";
        // Javalin rejects request bodies larger than maxRequestBytes.
        j.http.maxRequestSize = cfg.maxRequestBytes();
        j.http.asyncTimeout = cfg.asyncTimeoutMs();

        // Hide the Jetty version and date headers; cap request header size.
        j.jetty.modifyHttpConfiguration(http -> {
            http.setSendServerVersion(false);
            http.setSendDateHeader(false);
            http.setRequestHeaderSize(8192);
        });

        // TLS wiring is delegated to TlsSetup when enabled.
        if (cfg.tlsEnabled()) {
            // Adds the TLS connector before Jetty binds. Certificate or key load failures throw
            // from here.
            j.jetty.modifyServer(server -> TlsSetup.configure(server, cfg, lifecycle.logger()));
        }

        // Static dashboard assets.
        j.staticFiles.add(sf -> {
            sf.hostedPath = "/dashboard";
            sf.directory  = "/dashboard";
            sf.location   = Location.CLASSPATH;
            // Assets are compressed once and served from the compressed copies.
            sf.precompress = true;
        });
    }

    // ------------------------------------------------------------------
    // Filter chain (order matters: CSRF, then rate-limit, then auth, then maintenance).
    // ------------------------------------------------------------------
    private void installFilters(Javalin app) {
        // CSRF first — reject forged writes before spending rate-limit budget.
        CsrfFilter csrfFilter = new CsrfFilter(cfg.csrfSecret());
        // Ping passes through this filter too; only the auth step exempts it.
        app.before("/api/v1/*", ctx -> csrfFilter.handle(ctx));

        // Rate-limit second, applied to every path.
        RateLimitFilter rateLimitFilter = new RateLimitFilter(cfg.rateLimits());
        // No path argument, so static assets and the root redirect are rate-limited too.
        app.before(ctx -> rateLimitFilter.handle(ctx));

        // Token auth on the /api/v1 surface, WebSocket upgrade included. Ping does NOT require
        // auth — it is the "is the hub up?" probe.
        SimpleAuthFilter auth = new SimpleAuthFilter(lifecycle.tokens());
        app.before("/api/v1/*", ctx -> {
            if ("/api/v1/ping".equals(ctx.path())) return;
            auth.handle(ctx);
        });
        // Authenticates the upgrade request before the WebSocket opens.
        app.wsBeforeUpgrade("/api/v1/ws", auth::handle);

        // Maintenance mode gate — 503 on mutating methods while
        // maintenance is active. Reads still work so dashboards stay
        // live for admins verifying the state.
        Set<String> writeMethods = Set.of("POST", "PUT", "PATCH", "DELETE");
        // Registered after auth, so an unauthenticated write gets 401 rather than 503. GET, HEAD
        // and OPTIONS always pass.
        app.before(ctx -> {
            if (writeMethods.contains(ctx.method().name()) &&
                lifecycle.maintenanceState().isMaintenance()) {
                throw new MaintenanceException();
            }
        });
    }

    // ------------------------------------------------------------------
    // Route installation — StatusRoutes, PluginRoutes, ConfigRoutes, AuditRoutes, AdminRoutes.
    // ------------------------------------------------------------------
    private void installRoutes(Javalin app) {
        // Plain redirect for "/" to "/dashboard/".
        app.get("/", ctx -> ctx.redirect("/dashboard/"));
        new StatusRoutes(lifecycle).register(app);
        new PluginRoutes(lifecycle).register(app);
        new ConfigRoutes(lifecycle, lifecycle.yamlIO(), lifecycle.backups()).register(app);
        new AuditRoutes(lifecycle).register(app);
        new AdminRoutes(lifecycle).register(app);
    }

    // ------------------------------------------------------------------
    // SSE + WebSocket installation.
    // ------------------------------------------------------------------
    private void installEventChannels(Javalin app) {
        // SSE: long-lived endpoint wired directly to SseBroadcaster.
        app.sse("/api/v1/events", sse::register);
        // WebSocket: bidirectional, shares the same event stream.
        app.ws("/api/v1/ws", conf -> {
            // Socket callbacks go to the same broadcaster that receives lifecycle events.
            conf.onConnect(ws::onConnect);
            conf.onClose(ws::onClose);
            conf.onError(ws::onError);
            conf.onMessage(ws::onMessage);
        });
    }

    // ------------------------------------------------------------------
    // Exception mappers — error type to status + problem body.
    // ------------------------------------------------------------------
    private void installErrorMappers(Javalin app) {
        // Javalin uses the mapper for the closest exception class, so these take precedence over
        // the Exception fallback below.
        app.exception(ValidationException.class, (e, ctx) ->
            ctx.status(422).json(e.toProblem()));
        app.exception(ConflictException.class, (e, ctx) ->
            ctx.status(409).json(e.toProblem()));
        // The challenge header tells clients to retry with a bearer token. The exception message
        // becomes the title.
        app.exception(AuthException.class, (e, ctx) ->
            ctx.status(401).header("WWW-Authenticate",
                    "Bearer realm=\"uch\"")
               .json(ProblemJson.unauthorized(e.getMessage())));
        app.exception(CsrfException.class, (e, ctx) ->
            ctx.status(403).json(ProblemJson.forbidden("csrf")));
        // The header and the body carry the same seconds value.
        app.exception(RateLimitException.class, (e, ctx) -> {
            ctx.header("Retry-After", String.valueOf(e.retryAfterSeconds()));
            ctx.status(429).json(ProblemJson.rateLimited(e.retryAfterSeconds()));
        });
        app.exception(PreconditionRequiredException.class, (e, ctx) ->
            ctx.status(428).json(e.toProblem()));
        // Clients are told to retry after 30 seconds, however long maintenance lasts.
        app.exception(MaintenanceException.class, (e, ctx) ->
            ctx.status(503).header("Retry-After", "30")
               .json(ProblemJson.maintenance()));
        // Fallback — never leak internal message.
        app.exception(Exception.class, (e, ctx) -> {
            // Details go only to the server log; the client gets the fixed internal problem.
            lifecycle.logger().warning("UCH: unhandled exception on " + ctx.path() + ": " +
                e.getClass().getSimpleName() + ": " + e.getMessage());
            ctx.status(500).json(ProblemJson.internal());
        });
    }

    // ------------------------------------------------------------------
    // Event bridge — lifecycle events -> SSE + WebSocket fanout.
    // ------------------------------------------------------------------
    private void broadcast(HubEvent event) {
        // Each event goes to SSE clients first, then to WebSocket clients, on the thread that
        // delivers it.
        sse.broadcast(event);
        ws.broadcast(event);
    }
}
