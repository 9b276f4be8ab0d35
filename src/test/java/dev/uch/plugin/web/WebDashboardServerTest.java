package dev.uch.plugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.uch.plugin.TestHub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebDashboardServerTest {

    @TempDir Path root;
    TestHub hub;
    String base;
    String token;
    String csrf;
    final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach void start() throws Exception {
        hub = new TestHub(root).start();
        base = "http://127.0.0.1:" + hub.port;
        token = hub.lifecycle.tokens().plaintext().orElseThrow();
        csrf = send("GET", "/api/v1/status", null).headers().firstValue("X-CSRF-Token").orElseThrow();
    }

    @AfterEach void stop() { hub.server.disableAll(); }

    private HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) b.header("Authorization", "Bearer " + token);
        if (headers.length > 0) b.headers(headers);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test void pingIsOpenButTheRestNeedsTheToken() throws Exception {
        assertEquals(200, send("GET", "/api/v1/status", null).statusCode());
        assertTrue(send("GET", "/api/v1/plugins", null).body().contains("\"name\":\"SecondPlugin\""));
        assertEquals(200, send("GET", "/api/v1/status?key=" + token, null).statusCode());
        token = null;
        assertEquals(200, send("GET", "/api/v1/ping", null).statusCode());
        assertEquals(401, send("GET", "/api/v1/status", null).statusCode());
        assertEquals(401, send("GET", "/api/v1/status?key=wrong", null).statusCode());
    }

    @Test void saveIsGuardedBackedUpAuditedAndRestorable() throws Exception {
        String path = "/api/v1/configs/SecondPlugin/config.yml";
        Path file = hub.pluginsDir.resolve("SecondPlugin/config.yml");
        HttpResponse<String> read = send("GET", path, null);
        assertEquals(TestHub.V1_CONFIG, read.body());
        String etag = read.headers().firstValue("ETag").orElseThrow();
        assertEquals('"' + hub.lifecycle.yamlIO().contentHash(file) + '"', etag);

        String edit = "configVersion: 3\nmotd: changed\nnames: [a]\nserver:\n  port: 8080\nmode: safe\n";
        assertEquals(428, send("PUT", path, edit, "X-CSRF-Token", csrf).statusCode());
        assertEquals(409, send("PUT", path, edit, "X-CSRF-Token", csrf, "If-Match", "\"sha256:old\"").statusCode());
        HttpResponse<String> refused = send("PUT", path, edit.replace("8080", "notaport"), "X-CSRF-Token", csrf, "If-Match", etag);
        assertEquals(422, refused.statusCode());
        assertTrue(refused.body().contains("\"path\":\"server.port\""), refused.body());
        assertEquals(403, send("PUT", path, edit, "If-Match", etag).statusCode());
        hub.lifecycle.maintenance().enter("test");
        assertEquals(503, send("PUT", path, edit, "X-CSRF-Token", csrf, "If-Match", etag).statusCode());
        hub.lifecycle.maintenance().exit();
        assertEquals(TestHub.V1_CONFIG, Files.readString(file));

        HttpResponse<String> saved = send("PUT", path, edit, "X-CSRF-Token", csrf, "If-Match", etag);
        assertEquals(200, saved.statusCode(), saved.body());
        assertTrue(Files.readString(file).contains("motd: \"changed\"") || Files.readString(file).contains("motd: changed"));
        String audit = send("GET", "/api/v1/audit?plugin=SecondPlugin", null).body();
        for (String key : new String[] {"configVersion", "greeting", "motd", "server.port", "port", "mode"}) {
            assertTrue(audit.contains("\"key\":\"" + key + "\""), key + " in " + audit);
        }
        String backups = send("GET", "/api/v1/admin/backups?plugin=SecondPlugin", null).body();
        String id = backups.replaceFirst("(?s).*\"id\":\"([^\"]+)\".*", "$1");
        assertEquals(200, send("POST", "/api/v1/admin/backups/" + id + "/restore", null, "X-CSRF-Token", csrf).statusCode());
        assertEquals(TestHub.V1_CONFIG, Files.readString(file));
        assertEquals("{\"removed\":0}", send("POST", "/api/v1/admin/backups/prune", null, "X-CSRF-Token", csrf).body());
        assertEquals(200, send("POST", "/api/v1/admin/audit/rotate", null, "X-CSRF-Token", csrf).statusCode());
        assertEquals("[]", send("GET", "/api/v1/audit", null).body());
    }

    @Test void eventsReachSseAndWebSocketClients() throws Exception {
        CompletableFuture<String> wsText = new CompletableFuture<>();
        http.newWebSocketBuilder().header("Authorization", "Bearer " + token)
                .buildAsync(URI.create("ws://127.0.0.1:" + hub.port + "/api/v1/ws"), new WebSocket.Listener() {
                    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        wsText.complete(data.toString());
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        HttpResponse<java.io.InputStream> sse = http.send(HttpRequest.newBuilder(
                URI.create(base + "/api/v1/events?key=" + token)).header("Accept", "text/event-stream").build(), HttpResponse.BodyHandlers.ofInputStream());
        // The SSE client is registered just after its headers arrive, so rescans go on until one is seen.
        Thread poker = new Thread(() -> {
            try {
                for (int i = 0; i < 25; i++) {
                    send("POST", "/api/v1/admin/rescan", null, "X-CSRF-Token", csrf);
                    Thread.sleep(200);
                }
            } catch (Exception stopped) { }
        });
        poker.start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(sse.body()))) {
            String line;
            while ((line = r.readLine()) != null && !line.startsWith("event:")) { }
            assertEquals("event: registry.rescanned", line);
        } finally {
            poker.interrupt();
        }
        assertTrue(wsText.get(5, TimeUnit.SECONDS).contains("\"type\":\"registry.rescanned\""));
        assertThrows(Exception.class, () -> http.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + hub.port + "/api/v1/ws"), new WebSocket.Listener() {})
                .get(5, TimeUnit.SECONDS));
    }

    @Test void burstsAreRateLimited() throws Exception {
        hub.lifecycle.webServer().close();
        WebConfig c = hub.lifecycle.webConfig();
        WebDashboardServer limited = new WebDashboardServer(hub.lifecycle, new WebConfig(true, c.bindAddress(), c.port(),
                false, null, null, false, "", new WebConfig.RateLimits(1, 2, 1, 2, 1, 2, 1, 2), 1 << 20, 30_000));
        limited.start();
        try {
            token = null;
            send("GET", "/api/v1/ping", null);
            send("GET", "/api/v1/ping", null);
            HttpResponse<String> third = send("GET", "/api/v1/ping", null);
            assertEquals(429, third.statusCode());
            assertEquals("1", third.headers().firstValue("Retry-After").orElseThrow());
        } finally {
            limited.close();
        }
    }

    @Test void tlsServesHttpsWithThePemPair() throws Exception {
        Path ks = root.resolve("ks.p12");
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "t", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", ks.toString(), "-storepass", "secret", "-storetype", "PKCS12").start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(ks), "secret".toCharArray());
        Certificate cert = store.getCertificate("t");
        Base64.Encoder b64 = Base64.getMimeEncoder();
        Path certPem = Files.writeString(root.resolve("cert.pem"), "-----BEGIN CERTIFICATE-----\n"
                + b64.encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Path keyPem = Files.writeString(root.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + b64.encodeToString(store.getKey("t", "secret".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        hub.lifecycle.webServer().close();
        WebConfig c = hub.lifecycle.webConfig();
        WebDashboardServer tls = new WebDashboardServer(hub.lifecycle, new WebConfig(true, c.bindAddress(), c.port(),
                true, certPem.toString(), keyPem.toString(), false, "", c.rateLimits(), 1 << 20, 30_000));
        tls.start();
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("t", cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            assertEquals(200, HttpClient.newBuilder().sslContext(ssl).build().send(HttpRequest.newBuilder(
                    URI.create("https://127.0.0.1:" + hub.port + "/api/v1/ping")).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode());
        } finally {
            tls.close();
        }
    }

    @Test void nonLoopbackBindWithoutTlsIsRefused() {
        WebConfig c = hub.lifecycle.webConfig();
        WebDashboardServer open = new WebDashboardServer(hub.lifecycle, new WebConfig(true, "0.0.0.0", 0,
                false, null, null, false, "", c.rateLimits(), 1 << 20, 30_000));
        assertThrows(IllegalStateException.class, open::start);
    }
}
