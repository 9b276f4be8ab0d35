// Stand-in for the Paper server API, written for this project's tests and local runs; not the real server.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    boolean isEnabled();

    File getDataFolder();

    PluginMeta getPluginMeta();

    Logger getLogger();
}
