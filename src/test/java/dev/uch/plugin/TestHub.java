/*
 * Builds a server folder for integration tests: a plugins directory, the hub's own config pointing
 * its web server at a free port, a data folder and a jar for SecondPlugin, then loads both
 * plug-ins into StandInServer. Callers construct it, call start() before using lifecycle, and
 * drive commands through run() with a recording Sender. The jar ships a version 3 default config
 * and a schema with migrations, while the data folder holds a version 1 config, so tests can
 * exercise migration from 1 to 3.
 */
package dev.uch.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.ConsoleCommandSender;

import standin.StandInServer;

/**
 * A stand-in server folder with this plug-in (from the test class path) and a second plug-in
 * jar: config.yml at configVersion 1 with a declared v3 schema, and sub/other.yml.
 */
public final class TestHub {

    /**
     * The schema declares five keys and two steps: 1→2 renames greeting to motd and splits names
     * on commas, 2→3 moves port under server and fills mode with its default.
     */
    static final String SCHEMA = """
            configVersion: 3
            keys:
              configVersion: { type: int }
              motd: { type: string, default: hi }
              names: { type: list, element: { type: string } }
              server.port: { type: int, min: 1, max: 65535, default: 25565 }
              mode: { type: enum, values: [fast, safe], default: fast }
            migrations:
              - from: 1
                to: 2
                transforms:
                  - { kind: rename, from: greeting, to: motd }
                  - { kind: csv-to-list, path: names, separator: "," }
              - from: 2
                to: 3
                transforms:
                  - { kind: wrap-in-section, source: port, section: server }
                  - { kind: set-default, path: mode }
            """;
    /**
     * Uses the old names greeting and port and a comma-separated names string, matching what the
     * from-1 transforms expect.
     */
    public static final String V1_CONFIG = "greeting: hello\nport: 25565\nnames: alice, bob\n";

    public final StandInServer server;
    public final Path pluginsDir;
    public final int port;
    public HubLifecycle lifecycle;

    public TestHub(Path root) throws IOException {
        pluginsDir = Files.createDirectories(root.resolve("plugins"));
        Path uch = Files.createDirectories(pluginsDir.resolve("UniversalConfigHub"));
        // A free port is found by binding port 0 and closing the socket; another process could
        // take it before the hub binds.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The hub config sets only web.bind.port.
        Files.writeString(uch.resolve("config.yml"), "web:\n  bind:\n    port: " + port + "\n");
        Path second = Files.createDirectories(pluginsDir.resolve("SecondPlugin/sub"));
        // second is SecondPlugin/sub, so ../config.yml lands at SecondPlugin/config.yml.
        Files.writeString(second.resolve("../config.yml"), V1_CONFIG);
        Files.writeString(second.resolve("other.yml"), "a: 1\n");
        Path jar = pluginsDir.resolve("second.jar");
        // The jar gets plugin.yml, a default config, the schema and SecondPlugin's compiled class
        // read from the test class path; the jar is closed before it is loaded.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             InputStream cls = SecondPlugin.class.getResourceAsStream("SecondPlugin.class")) {
            put(out, "plugin.yml", "name: SecondPlugin\nversion: '2.0'\nmain: " + SecondPlugin.class.getName() + "\n");
            put(out, "config.yml", "configVersion: 3\nmotd: hi\nnames: []\nserver:\n  port: 25565\nmode: fast\n");
            put(out, "config.schema.yml", SCHEMA);
            out.putNextEntry(new JarEntry("dev/uch/plugin/SecondPlugin.class"));
            cls.transferTo(out);
        }
        server = new StandInServer(root);
        // The hub is loaded from the test class loader before the jar; start() relies on this
        // order by taking getPlugins()[0] as the hub.
        server.load(TestHub.class.getClassLoader());
        server.loadJar(jar);
    }

    /** Enables both plug-ins and keeps the hub's lifecycle. */
    public TestHub start() {
        server.enableAll();
        lifecycle = ((UniversalConfigHubPlugin) server.getPlugins()[0]).lifecycle();
        return this;
    }

    private static void put(JarOutputStream out, String name, String text) throws IOException {
        // The entry is not closed here; the next putNextEntry, or closing the stream, closes it.
        out.putNextEntry(new JarEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a console line as the given sender and returns what it was told, as plain text. */
    public List<String> run(Sender sender, String line) {
        // Clearing first keeps only this command's output; the copy keeps the result fixed when
        // the sender is reused.
        sender.lines.clear();
        server.dispatch(sender, line);
        return List.copyOf(sender.lines);
    }

    /** A sender that records plain text; console senders have every permission. */
    public static class Sender implements ConsoleCommandSender {
        final List<String> lines = new ArrayList<>();
        private final Set<String> permissions;

        /**
         * An empty argument list gives a sender with no permissions.
         */
        public Sender(String... permissions) { this.permissions = new HashSet<>(List.of(permissions)); }

        /**
         * Removes each section sign with the character after it, i.e. legacy colour codes.
         */
        @Override public void sendMessage(String message) { lines.add(message.replaceAll("§.", "")); }
        @Override public void sendMessage(Component message) { lines.add(PlainTextComponentSerializer.plainText().serialize(message)); }
        @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
        @Override public String getName() { return "tester"; }
    }
}
