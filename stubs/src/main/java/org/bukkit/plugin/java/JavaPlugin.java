// Stand-in for the Paper server API, written for this project's tests and local runs; not the real server.
// The stand-in runner (standin.StandInServer) sets a plug-in up through standInInit / standInSetEnabled.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private record Meta(String getName, String getVersion) implements PluginMeta {
    }

    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader classLoader;
    private Map<String, PluginCommand> commands = Map.of();
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Internal to the stand-in runner: gives the plug-in its identity and commands.
     * {@code commands} is keyed by lower-case command name.
     */
    public final void standInInit(String name, String version, File dataFolder, ClassLoader classLoader,
                                  Map<String, PluginCommand> commands) {
        this.meta = new Meta(name, version);
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.commands = Map.copyOf(commands);
        this.logger = Logger.getLogger(name);
    }

    /** Internal to the stand-in runner: sets the enabled flag (does not call onEnable/onDisable). */
    public final void standInSetEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = FileConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save config.yml to " + file, e);
        }
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public String getName() {
        return meta.getName();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
