package dev.uch.plugin.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.uch.plugin.TestHub;
import dev.uch.plugin.TestHub.Sender;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UchCommandTest {

    @TempDir Path root;
    TestHub hub;
    final Sender admin = new Sender("uch.use", "uch.admin");

    @BeforeEach void start() throws Exception { hub = new TestHub(root); }

    @AfterEach void stop() { hub.server.disableAll(); }

    private static String text(List<String> lines) { return String.join("\n", lines); }

    @Test void statusAndScanReportTheScan() {
        hub.start();
        String status = text(hub.run(admin, "uch status"));
        assertTrue(status.contains("● healthy"), status);
        assertTrue(status.contains("Scanned: 1 plugins, 2 configs, 0 errors"), status);
        assertTrue(text(hub.run(admin, "uch scan")).contains("Done. 1 plugins, 2 configs, 0 errors"));
    }

    @Test void degradedHubSaysWhyAndRefusesToScan() {
        Bukkit.setServer(null);   // the registry's first scan cannot reach the server
        hub.server.enableAll();
        Bukkit.setServer(hub.server);
        String status = text(hub.run(admin, "uch status"));
        assertTrue(status.contains("● degraded") && status.contains("Reason: registry unavailable"), status);
        assertEquals(List.of("[UCH] registry not available (degraded mode)"), hub.run(admin, "uch scan"));
    }

    @Test void debugListsPluginsAndConfigs() {
        hub.start();
        assertTrue(text(hub.run(admin, "uch debug plugins")).contains("● SecondPlugin v2.0 — 2 configs"));
        String configs = text(hub.run(admin, "uch debug configs SecondPlugin"));
        assertTrue(configs.contains("configs of SecondPlugin (2)") && configs.contains("sub/other.yml"), configs);
        assertEquals(List.of("[UCH] usage: /uch debug configs <plugin>"), hub.run(admin, "uch debug configs"));
        assertEquals(List.of("[UCH] no configs found for plugin 'Nobody'"), hub.run(admin, "uch debug configs Nobody"));
    }

    @Test void editorUrlOpensTheDashboardAndSurvivesReloads() throws Exception {
        hub.start();
        String url = text(hub.run(admin, "uch editor")).replaceFirst("(?s).*Dashboard URL: ", "").trim();
        assertTrue(url.startsWith("http://127.0.0.1:" + hub.port + "/dashboard/?key="), url);
        assertEquals(200, get(url));
        for (int i = 0; i < 2; i++) {
            assertTrue(text(hub.run(admin, "uch reload")).contains("Web server restarted on 127.0.0.1:" + hub.port));
        }
        assertTrue(hub.lifecycle.webServer().isRunning());
        assertEquals(200, get(url));
    }

    @Test void migrateUpgradesOnceThenSaysAlreadyAtVersion() throws Exception {
        hub.start();
        Path config = hub.pluginsDir.resolve("SecondPlugin/config.yml");
        String out = text(hub.run(admin, "uch migrate SecondPlugin config.yml"));
        assertTrue(out.contains("migrated config.yml v1 → v3 (2 steps"), out);
        String migrated = Files.readString(config);
        assertTrue(migrated.contains("configVersion: 3") && migrated.contains("motd: hello")
                && migrated.contains("- alice") && migrated.contains("server:\n  port: 25565")
                && migrated.contains("mode: fast"), migrated);
        assertEquals(1, hub.lifecycle.backups().list("SecondPlugin", "config.yml").size());
        assertTrue(text(hub.run(admin, "uch migrate SecondPlugin config.yml")).contains("already at version 3"));
        assertEquals(List.of("[UCH] usage: /uch migrate <plugin> <config>"), hub.run(admin, "uch migrate"));
        assertTrue(text(hub.run(admin, "uch migrate SecondPlugin sub/other.yml")).contains("has no schema"));
    }

    @Test void dispatcherAnswersUsageUnknownWordsAndMissingPermissions() {
        hub.start();
        Sender user = new Sender("uch.use");
        assertEquals(List.of("[UCH] usage: /uch <status|scan|debug|editor|migrate>"), hub.run(user, "uch"));
        assertEquals(List.of("[UCH] unknown subcommand: nosuch (try /uch)"), hub.run(user, "uch nosuch"));
        assertEquals(List.of("[UCH] you lack the permission uch.admin"), hub.run(user, "uch reload"));
        assertEquals(List.of("debug"), hub.server.complete(user, "uch d"));
        assertEquals(List.of(), hub.server.complete(user, "uch reload "));
        assertEquals(List.of("plugins", "configs"), hub.server.complete(user, "uch debug "));
        assertEquals(List.of("SecondPlugin"), hub.server.complete(user, "uch migrate Sec"));
        assertEquals(List.of("sub/other.yml"), hub.server.complete(user, "uch migrate SecondPlugin sub"));
    }

    private static int get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
