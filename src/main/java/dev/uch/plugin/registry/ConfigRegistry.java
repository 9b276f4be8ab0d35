package dev.uch.plugin.registry;

import dev.uch.plugin.model.ConfigFileRef;
import dev.uch.plugin.model.PluginDescriptor;
import dev.uch.plugin.model.SchemaDoc;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * View of every known plugin and every YAML config file inside its data folder.
 * The view is rebuilt by {@link #rescan()}.
 */
public interface ConfigRegistry {

    /**
     * Snapshot from the last rescan; empty until the first rescan.
     */
    List<PluginDescriptor> plugins();

    Optional<PluginDescriptor> plugin(String name);

    List<ConfigFileRef> configs(String plugin);

    /**
     * Looks a file up by its path relative to the plugin data folder.
     */
    Optional<ConfigFileRef> config(String plugin, String relativePath);

    /** Schema/migration document for the given config. */
    SchemaDoc schema(String plugin, String relativePath);

    /** Rebuild plugins[] and configs[] from the live Bukkit plugin manager + filesystem. */
    void rescan();

    /** Notification that a file changed outside the editor. */
    void onExternalChange(Path absolutePath);
}
