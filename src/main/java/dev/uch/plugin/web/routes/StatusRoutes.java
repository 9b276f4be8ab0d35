/*
 * Health endpoints: ping answers with a constant body, and status builds an ordered map of health,
 * degraded reason, uptime and maintenance, plus scan statistics when a registry implementation
 * exists.
 */
package dev.uch.plugin.web.routes;

import dev.uch.plugin.HubLifecycle;

import io.javalin.Javalin;

import java.util.LinkedHashMap;
import java.util.Map;

/** GET /api/v1/ping (no token) and GET /api/v1/status. */
public final class StatusRoutes {

    private final HubLifecycle lifecycle;

    public StatusRoutes(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    public void register(Javalin app) {
        app.get("/api/v1/ping", ctx -> ctx.json(Map.of("pong", true, "apiVersion", 1)));
        app.get("/api/v1/status", ctx -> {
            // LinkedHashMap keeps the field order and accepts the null degradedReason, which
            // Map.of would reject.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("healthy", lifecycle.isHealthy());
            // The reason is only read from degradedMode when the hub is unhealthy; otherwise the
            // field is null.
            body.put("degradedReason", lifecycle.isHealthy() ? null : lifecycle.degradedMode().reason());
            body.put("uptimeSeconds", lifecycle.uptime().toSeconds());
            body.put("maintenance", lifecycle.maintenanceState().isMaintenance());
            // When registryImpl is null the scan fields are left out entirely rather than sent as
            // null.
            if (lifecycle.registryImpl() != null) {
                body.put("plugins", lifecycle.registry().plugins().size());
                body.put("configs", lifecycle.registryImpl().totalConfigs());
                body.put("scanErrors", lifecycle.registryImpl().lastErrors());
                body.put("lastScanMs", lifecycle.registryImpl().lastScanDuration().toMillis());
            }
            ctx.json(body);
        });
    }
}
