// Stand-in for the Paper server API, written for this project's tests and local runs; not the real server.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
