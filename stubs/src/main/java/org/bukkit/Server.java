// Stand-in for the Paper server API, written for this project's tests and local runs; not the real server.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.PluginManager;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    PluginManager getPluginManager();

    ConsoleCommandSender getConsoleSender();
}
