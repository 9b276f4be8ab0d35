package dev.uch.plugin;

import dev.uch.plugin.commands.UchCommand;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: saves the default config.yml, starts the hub and registers /uch.
 */
public final class UniversalConfigHubPlugin extends JavaPlugin {

    private HubLifecycle lifecycle;

    @Override
    public void onEnable() {
        // Must run before HubLifecycle is built, because its constructor reads
        // backups.keep-per-file from config.yml.
        saveDefaultConfig();
        lifecycle = new HubLifecycle(this);
        lifecycle.start();
        UchCommand dispatcher = new UchCommand(lifecycle);
        // "uch" must be declared in plugin.yml, or getCommand returns null and enabling fails
        // here.
        PluginCommand command = getCommand("uch");
        command.setExecutor(dispatcher);
        command.setTabCompleter(dispatcher);
    }

    @Override
    public void onDisable() {
        if (lifecycle != null) lifecycle.stop();
        // Cleared so lifecycle() returns null while the plugin is disabled.
        lifecycle = null;
    }

    /** The running hub, or null while disabled. */
    public HubLifecycle lifecycle() { return lifecycle; }
}
