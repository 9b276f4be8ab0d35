/*
 * Exposes the audit log as a read-only query: since and limit are parsed, plugin is passed through
 * as given, and the result of query is returned as JSON. A malformed since or limit becomes a 400
 * before the log is consulted.
 */
package dev.uch.plugin.web.routes;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.audit.AuditLog;

import io.javalin.Javalin;
import io.javalin.http.BadRequestResponse;

import java.time.Instant;
import java.time.format.DateTimeParseException;

/** GET /api/v1/audit?since=&lt;ISO instant&gt;&amp;plugin=&lt;name&gt;&amp;limit=&lt;n&gt;, newest first. */
public final class AuditRoutes {

    private final HubLifecycle lifecycle;

    public AuditRoutes(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    public void register(Javalin app) {
        app.get("/api/v1/audit", ctx -> {
            Instant since;
            int limit;
            try {
                String s = ctx.queryParam("since");
                // An absent since means null, i.e. no lower bound; a present one must parse with
                // Instant.parse, a UTC instant ending in Z.
                since = s == null ? null : Instant.parse(s);
                String l = ctx.queryParam("limit");
                // An absent limit becomes 100; zero or negative values are not rejected here and
                // reach the query unchanged.
                limit = l == null ? 100 : Integer.parseInt(l);
            } catch (DateTimeParseException | NumberFormatException e) {
                throw new BadRequestResponse("since must be an ISO instant and limit a number");
            }
            ctx.json(lifecycle.audit().query(new AuditLog.AuditQuery(since, ctx.queryParam("plugin"), limit)));
        });
    }
}
