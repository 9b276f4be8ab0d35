package dev.uch.plugin.registry;

import dev.uch.plugin.model.PluginDescriptor;
import dev.uch.plugin.model.SchemaDoc;

/**
 * Loads the {@link SchemaDoc} for a config path, or infers one from the
 * plugin's defaults.
 */
public interface SchemaLoader {
    /**
     * Reads the declared schema for a config.
     */
    SchemaDoc load(PluginDescriptor plugin, String relativePath);
    /**
     * Builds a schema from the plugin's default values when none is declared.
     */
    SchemaDoc inferFromDefaults(PluginDescriptor plugin, String relativePath);
}
