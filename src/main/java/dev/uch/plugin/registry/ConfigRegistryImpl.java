/*
 * Holds the latest scan of plugins and their config files; rescan replaces it whole, and the query
 * methods read it. rescan runs the slow scan and the grouping without holding the lock, then takes
 * the write lock only to swap in the maps and the scan stats, so readers see either the old
 * snapshot or the new one. Queries take the read lock. A schema lookup first resolves the plugin,
 * then asks the SchemaLoader.
 */
package dev.uch.plugin.registry;

import dev.uch.plugin.model.ConfigFileRef;
import dev.uch.plugin.model.PluginDescriptor;
import dev.uch.plugin.model.SchemaDoc;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ConfigRegistryImpl implements ConfigRegistry {

    private final ConfigScanner scanner;
    private final SchemaLoader schemaLoader;

    /**
     * Guards the swap of the snapshot fields below; once published, the maps are immutable copies.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Map<String, PluginDescriptor> plugins = Map.of();
    private Map<String, List<ConfigFileRef>> configsByPlugin = Map.of();
    private List<String> lastErrors = List.of();
    private Instant lastScanAt = Instant.EPOCH;
    private Duration lastScanDuration = Duration.ZERO;

    public ConfigRegistryImpl(ConfigScanner scanner, SchemaLoader schemaLoader) {
        this.scanner = scanner;
        this.schemaLoader = schemaLoader;
    }

    @Override
    public void rescan() {
        ConfigScanner.ScanResult r = scanner.scan();
        Map<String, PluginDescriptor> freshPlugins = new ConcurrentHashMap<>();
        Map<String, List<ConfigFileRef>> freshConfigs = new ConcurrentHashMap<>();
        for (PluginDescriptor pd : r.plugins()) {
            freshPlugins.put(pd.name(), pd);
            // Seeding an empty list for each plugin means a plugin with no YAML files still has an
            // entry, and it counts as zero in totalConfigs.
            freshConfigs.put(pd.name(), new ArrayList<>());
        }
        for (ConfigFileRef cf : r.configs()) {
            // computeIfAbsent also takes in configs whose plugin is not among the descriptors,
            // creating a group for that plugin.
            freshConfigs.computeIfAbsent(cf.plugin(), k -> new ArrayList<>()).add(cf);
        }
        lock.writeLock().lock();
        try {
            // If two plugins share a name, the later put has already replaced the earlier one
            // before the copy is made.
            plugins = Map.copyOf(freshPlugins);
            configsByPlugin = Map.copyOf(freshConfigs);
            lastErrors = r.errors();
            // The timestamp marks when the snapshot was published, while the elapsed time comes
            // from the scan itself.
            lastScanAt = Instant.now();
            lastScanDuration = r.elapsed();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void onExternalChange(Path absolutePath) {
        // intentionally a no-op
    }

    @Override
    public List<PluginDescriptor> plugins() {
        lock.readLock().lock();
        try { return List.copyOf(plugins.values()); } finally { lock.readLock().unlock(); }
    }

    @Override
    public Optional<PluginDescriptor> plugin(String name) {
        lock.readLock().lock();
        try { return Optional.ofNullable(plugins.get(name)); } finally { lock.readLock().unlock(); }
    }

    @Override
    public List<ConfigFileRef> configs(String plugin) {
        lock.readLock().lock();
        try { return configsByPlugin.getOrDefault(plugin, List.of()); } finally { lock.readLock().unlock(); }
    }

    @Override
    public Optional<ConfigFileRef> config(String plugin, String relativePath) {
        lock.readLock().lock();
        try {
            // Linear search over the plugin's configs; the first exact match on relative path
            // wins.
            return configsByPlugin.getOrDefault(plugin, List.of()).stream()
                    .filter(c -> c.relativePath().equals(relativePath)).findFirst();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public dev.uch.plugin.model.SchemaDoc schema(String plugin, String relativePath) {
        // The schema the plugin declares in its jar, else one inferred from its default copy,
        // else null.
        PluginDescriptor pd = plugin(plugin).orElse(null);
        // An unknown plugin name gives null without consulting the loader.
        if (pd == null) return null;
        SchemaDoc declared = schemaLoader.load(pd, relativePath);
        return declared != null ? declared : schemaLoader.inferFromDefaults(pd, relativePath);
    }

    public List<String> lastErrors() { return lastErrors; }
    public Instant lastScanAt() { return lastScanAt; }
    public Duration lastScanDuration() { return lastScanDuration; }
    /**
     * Sums the list sizes across all plugins under the read lock, so the count reflects a single
     * snapshot.
     */
    public int totalConfigs() {
        lock.readLock().lock();
        try { return configsByPlugin.values().stream().mapToInt(List::size).sum(); }
        finally { lock.readLock().unlock(); }
    }
}
