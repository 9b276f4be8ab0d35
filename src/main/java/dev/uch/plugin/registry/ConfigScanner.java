/*
 * Builds a one-shot snapshot of the loaded Bukkit plugins and the YAML files under each plugin's
 * data folder. It returns plugin descriptors, file refs, error strings and the time taken. scan
 * walks the plugin manager's list and hands each plugin to scanOne, which fills the shared result
 * lists. A failure in one plugin is recorded and logged, and the loop moves on. The lists are
 * copied into immutable lists at the end.
 */
package dev.uch.plugin.registry;

import dev.uch.plugin.core.ServerVersion;
import dev.uch.plugin.model.ConfigFileRef;
import dev.uch.plugin.model.PluginDescriptor;
import dev.uch.plugin.util.PathUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Walks every Bukkit plugin's data folder and lists every YAML file the
 * controller might have a chance to edit.
 */
public final class ConfigScanner {

    public record ScanResult(
            List<PluginDescriptor> plugins,
            List<ConfigFileRef> configs,
            List<String> errors,
            Duration elapsed) {
        public int pluginsSeen()  { return plugins.size(); }
        public int configsSeen()  { return configs.size(); }
        public int errorCount()   { return errors.size(); }
    }

    /**
     * These are matched against the bare file name, so files with these names are skipped at any
     * depth.
     */
    private static final Set<String> SKIP_NAMES = Set.of("permissions.yml", "help.yml", "commands.yml");

    private final Logger log;
    private final Path pluginsRoot;

    public ConfigScanner(Logger log, Path pluginsRoot) {
        this.log = log;
        this.pluginsRoot = pluginsRoot.toAbsolutePath().normalize();
    }

    public ScanResult scan() {
        Instant t0 = Instant.now();
        List<PluginDescriptor> plugins = new ArrayList<>();
        List<ConfigFileRef> configs = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        for (Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) {
            if ("UniversalConfigHub".equals(p.getName())) continue; // skip this plugin itself
            try {
                scanOne(p, plugins, configs, errors);
            } catch (Throwable t) {
                errors.add(p.getName() + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
                log.warning("UCH: scan error for " + p.getName() + ": " + t);
            }
        }
        return new ScanResult(
                List.copyOf(plugins),
                List.copyOf(configs),
                List.copyOf(errors),
                Duration.between(t0, Instant.now()));
    }

    private void scanOne(Plugin p, List<PluginDescriptor> plugins, List<ConfigFileRef> configs, List<String> errors) throws IOException {
        String name = p.getName();
        String version = safePluginVersion(p);
        Path folder = p.getDataFolder().toPath().toAbsolutePath().normalize();

        Set<String> foundConfigs = new HashSet<>();
        // A plugin with no data folder still gets a descriptor, just with no config paths.
        if (Files.isDirectory(folder)) {
            // The walk goes at most MAX_WALK_DEPTH levels deep and does not follow symlinks, and
            // the stream is closed afterward. If the walk throws an IOException, refs already
            // collected for this plugin stay in the list, but no descriptor is added for it.
            try (Stream<Path> walk = Files.walk(folder, MAX_WALK_DEPTH, new FileVisitOption[0])) {
                walk.filter(Files::isRegularFile)
                   .filter(ConfigScanner::looksLikeYaml)
                   .filter(f -> !SKIP_NAMES.contains(f.getFileName().toString()))
                   .forEach(f -> {
                       String rel = PathUtil.relativize(folder, f);
                       configs.add(ConfigFileRef.scanned(name, rel, f));
                       foundConfigs.add(rel);
                   });
            }
        }
        // Server version detection runs once for each plugin, so every descriptor carries the same
        // version for the whole server.
        plugins.add(new PluginDescriptor(
                name,
                version,
                detectServerVersion(),
                safeJarPath(p),
                p.isEnabled(),
                Set.copyOf(foundConfigs)));
    }

    private static boolean looksLikeYaml(Path p) {
        String n = p.getFileName().toString().toLowerCase();
        return n.endsWith(".yml") || n.endsWith(".yaml");
    }

    private static String safePluginVersion(Plugin p) {
        try { return p.getPluginMeta().getVersion(); } catch (Throwable ignored) { return "unknown"; }
    }

    private static ServerVersion detectServerVersion() {
        try {
            // Only the part before the first hyphen is parsed; for example, 1.20.4-R0.1-SNAPSHOT
            // becomes 1.20.4.
            return ServerVersion.parse(org.bukkit.Bukkit.getBukkitVersion().split("-")[0]);
        } catch (Throwable ignored) {
            return ServerVersion.parse("26.1.0");
        }
    }

    private static Path safeJarPath(Plugin p) {
        try {
            // Finds the jar through the code source of the plugin's class. A null code source or a
            // URI that is not a file ends in the fallback.
            java.net.URL loc = p.getClass().getProtectionDomain().getCodeSource().getLocation();
            return Path.of(loc.toURI());
        } catch (Throwable ignored) {
            // The fallback is a relative path named unknown rather than null, so callers always
            // get a Path.
            return Path.of("unknown");
        }
    }

    private static final int MAX_WALK_DEPTH = 4;
}
