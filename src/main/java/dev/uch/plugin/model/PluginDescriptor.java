package dev.uch.plugin.model;

import dev.uch.plugin.core.ServerVersion;

import java.nio.file.Path;
import java.util.Set;

/**
 * Canonical record of a single discovered Bukkit plugin on the server.
 */
public record PluginDescriptor(String name, String version, ServerVersion apiVersion,
                               Path jarPath, boolean enabled, Set<String> declaredConfigPaths) {
}
