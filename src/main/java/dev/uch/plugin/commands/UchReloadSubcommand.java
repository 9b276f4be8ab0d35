/*
 * Handles /uch reload, an admin-permission command. It stops the current web dashboard server,
 * reloads the plugin's config.yml, starts a new server from lifecycle.webConfig() and stores it in
 * the lifecycle. Any throwable during the restart is reported to the sender and logged as a
 * warning.
 */
package dev.uch.plugin.commands;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.web.WebDashboardServer;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public final class UchReloadSubcommand implements UchSubcommand {

    private final HubLifecycle lifecycle;

    public UchReloadSubcommand(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    @Override public String name() { return "reload"; }
    @Override public String permission() { return "uch.admin"; }

    @Override
    public void execute(CommandSender sender, List<String> args) {
        String prefix = ChatColor.GRAY + "[" + ChatColor.AQUA + "UCH" + ChatColor.GRAY + "] ";
        sender.sendMessage(prefix + ChatColor.AQUA + "Reloading web server…");
        WebDashboardServer web = lifecycle.webServer();
        if (web == null) {
            sender.sendMessage(prefix + ChatColor.YELLOW + "Web server not running. Check web.enabled in config.yml.");
            return;
        }
        try {
            // The order is close, reload config, build and start, then store; the new instance
            // replaces the old one in the lifecycle only after start() returns without throwing.
            web.close();
            lifecycle.plugin().reloadConfig();
            FileConfiguration cfg = lifecycle.plugin().getConfig();
            // bind and port are read here only for the success message.
            String bind = cfg.getString("web.bind.address", "127.0.0.1");
            int port = cfg.getInt("web.bind.port", 7642);
            WebDashboardServer fresh = new WebDashboardServer(lifecycle, lifecycle.webConfig());
            fresh.start();
            lifecycle.webServer(fresh);
            sender.sendMessage(prefix + ChatColor.GREEN + "Web server restarted on " + bind + ":" + port);
        } catch (Throwable t) {
            sender.sendMessage(prefix + ChatColor.RED + "Reload failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            lifecycle.logger().warning("UCH: web reload failed: " + t);
        }
    }

    @Override public List<String> tabComplete(CommandSender sender, List<String> args) { return List.of(); }
}
