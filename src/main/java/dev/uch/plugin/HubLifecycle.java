/*
 * Builds and holds the hub's shared services for one enable/disable cycle of the plugin. The
 * constructor wires the backup store, audit log and migration engine from the data folder and
 * config.yml. start() then builds and scans the config registry and starts the web dashboard, each
 * in its own try block, so a failure in one does not stop the other. stop() closes the web server
 * and then the audit log. Commands and the dashboard reach every service through the accessors
 * below. The dashboard reference can be swapped while the hub runs.
 */
package dev.uch.plugin;

import dev.uch.plugin.audit.AuditLog;
import dev.uch.plugin.audit.FileAuditLog;
import dev.uch.plugin.io.SimpleBackupService;
import dev.uch.plugin.io.SimpleYamlIO;
import dev.uch.plugin.io.SnakeYamlIO;
import dev.uch.plugin.migration.TransformRegistry;
import dev.uch.plugin.migration.YamlMigrationEngine;
import dev.uch.plugin.registry.ConfigRegistry;
import dev.uch.plugin.registry.ConfigRegistryImpl;
import dev.uch.plugin.registry.ConfigScanner;
import dev.uch.plugin.registry.JarSchemaLoader;
import dev.uch.plugin.reload.MaintenanceMode;
import dev.uch.plugin.reload.MaintenanceState;
import dev.uch.plugin.validation.ConfigValidatorChain;
import dev.uch.plugin.web.WebConfig;
import dev.uch.plugin.web.WebDashboardServer;
import dev.uch.plugin.web.auth.SimpleTokenStore;
import dev.uch.plugin.web.events.HubEventBus;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns every service of the hub for one enable/disable cycle. When the registry cannot be built
 * the hub runs degraded: registryImpl() is null and degradedMode() says why.
 */
public final class HubLifecycle {

    public record DegradedMode(String reason) {}

    private final JavaPlugin plugin;
    /**
     * Captured when the lifecycle is constructed, so uptime() counts from then and not from
     * start().
     */
    private final Instant startedAt = Instant.now();
    private final SimpleTokenStore tokens = new SimpleTokenStore();
    private final SimpleYamlIO yamlIO = new SimpleYamlIO();
    private final MaintenanceMode maintenance = new MaintenanceMode();
    private final HubEventBus events = new HubEventBus();
    private final SimpleBackupService backups;
    private final AuditLog audit;
    private final YamlMigrationEngine migrations;
    private ConfigRegistryImpl registryImpl;
    /**
     * Set only when start() could not build the registry; isHealthy() is true exactly while this
     * stays null.
     */
    private DegradedMode degradedMode;
    /**
     * Volatile so a server set through webServer(web) is seen by threads that later call
     * webServer() or stop().
     */
    private volatile WebDashboardServer webServer;

    public HubLifecycle(JavaPlugin plugin) {
        this.plugin = plugin;
        Path data = plugin.getDataFolder().toPath();
        // keep-per-file is read once here; a negative value makes SimpleBackupService throw
        // IllegalArgumentException, so the lifecycle itself cannot be constructed.
        this.backups = new SimpleBackupService(data.resolve("backups"), pluginsRoot(),
                plugin.getConfig().getInt("backups.keep-per-file", 10));
        this.audit = new FileAuditLog(data.resolve("audit"));
        // The engine gets the same backup service and audit log as the rest of the hub, so its
        // snapshots and records land in the same backups and audit folders.
        this.migrations = new YamlMigrationEngine(new SnakeYamlIO(), backups,
                ConfigValidatorChain.defaults(), audit, TransformRegistry.defaults());
    }

    /** First scan, then the web server; a failure of either is logged and the hub goes on. */
    public void start() {
        // Catching Throwable means even an Error during scanning leaves the plugin enabled, in
        // degraded mode.
        try {
            ConfigRegistryImpl r = new ConfigRegistryImpl(new ConfigScanner(logger(), pluginsRoot()), new JarSchemaLoader());
            r.rescan();
            // Assigned only after rescan() returns, so a registry whose first scan failed is never
            // exposed.
            registryImpl = r;
        } catch (Throwable t) {
            degradedMode = new DegradedMode("registry unavailable: " + t);
            logger().severe("UCH: " + degradedMode.reason());
        }
        try {
            // The dashboard is started even when the registry failed. It receives the whole
            // lifecycle rather than single services.
            WebDashboardServer web = new WebDashboardServer(this, webConfig());
            web.start();
            webServer = web;
        } catch (Throwable t) {
            // On failure webServer stays null, which stop() and the accessor tolerate.
            logger().severe("UCH: web dashboard not started: " + t.getMessage());
        }
    }

    public void stop() {
        // A local copy of the volatile field makes the null check and close() act on the same
        // server, even if webServer(web) runs meanwhile.
        WebDashboardServer web = webServer;
        if (web != null) web.close();
        webServer = null;
        audit.close();
    }

    /** Web settings as config.yml holds them now; TLS files are relative to the data folder. */
    public WebConfig webConfig() {
        // Reads plugin.getConfig() on every call instead of caching it, so the values follow a
        // reloaded config.yml.
        FileConfiguration c = plugin.getConfig();
        Path data = plugin.getDataFolder().toPath();
        // Path.resolve puts a relative tls.cert such as certs/a.pem under the data folder, while
        // an absolute path is kept as written.
        return new WebConfig(
                c.getBoolean("web.enabled", true),
                c.getString("web.bind.address", "127.0.0.1"),
                c.getInt("web.bind.port", 7642),
                c.getBoolean("tls.enabled", false),
                data.resolve(c.getString("tls.cert", "cert.pem")).toString(),
                data.resolve(c.getString("tls.key", "key.pem")).toString(),
                c.getBoolean("tls.allowInsecure", false),
                c.getString("web.csrf.secret", ""),
                new WebConfig.RateLimits(
                        c.getInt("web.rate-limits.anon.rps", 5), c.getInt("web.rate-limits.anon.burst", 20),
                        c.getInt("web.rate-limits.read.rps", 20), c.getInt("web.rate-limits.read.burst", 60),
                        c.getInt("web.rate-limits.write.rps", 5), c.getInt("web.rate-limits.write.burst", 10),
                        c.getInt("web.rate-limits.admin.rps", 2), c.getInt("web.rate-limits.admin.burst", 5)),
                c.getLong("web.max-request-bytes", 1_048_576L),
                c.getLong("web.async-timeout-ms", 30_000L));
    }

    /** The server's plugins folder, parent of every plugin's data folder. */
    public Path pluginsRoot() {
        // getAbsoluteFile() comes first so getParentFile() also works for a relative data folder,
        // e.g. plugins/UCH gives the absolute path of plugins.
        return plugin.getDataFolder().getAbsoluteFile().getParentFile().toPath();
    }

    public JavaPlugin plugin() { return plugin; }
    public Logger logger() { return plugin.getLogger(); }
    public ConfigRegistry registry() { return registryImpl; }
    public ConfigRegistryImpl registryImpl() { return registryImpl; }
    public WebDashboardServer webServer() { return webServer; }
    /** Set by /uch reload after it has started a replacement server. */
    public void webServer(WebDashboardServer web) { this.webServer = web; }
    public SimpleTokenStore tokens() { return tokens; }
    public SimpleYamlIO yamlIO() { return yamlIO; }
    public SimpleBackupService backups() { return backups; }
    public AuditLog audit() { return audit; }
    public YamlMigrationEngine migrations() { return migrations; }
    public MaintenanceMode maintenance() { return maintenance; }
    public MaintenanceState maintenanceState() { return maintenance.state(); }
    public HubEventBus events() { return events; }
    /**
     * Reflects only the registry; a dashboard that failed to start does not make the hub
     * unhealthy.
     */
    public boolean isHealthy() { return degradedMode == null; }
    public DegradedMode degradedMode() { return degradedMode; }
    public Duration uptime() { return Duration.between(startedAt, Instant.now()); }
}
