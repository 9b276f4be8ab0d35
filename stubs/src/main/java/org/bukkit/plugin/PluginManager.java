// Stand-in for the Paper server API, written for this project's tests and local runs; not the real server.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin[] getPlugins();
}
