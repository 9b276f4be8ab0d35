/*
 * Handles /uch debug. With no arguments it prints help. "plugins" lists every scanned plugin with
 * its enabled state, version and config count, and "configs <plugin>" lists one plugin's config
 * files with size and status. All data is read from lifecycle.registry() on each call. Tab
 * completion offers the two subcommand words, then plugin names after configs.
 */
package dev.uch.plugin.commands;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.model.ConfigFileRef;
import dev.uch.plugin.model.PluginDescriptor;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public final class UchDebugSubcommand implements UchSubcommand {

    private final HubLifecycle lifecycle;

    public UchDebugSubcommand(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    @Override public String name() { return "debug"; }
    @Override public String permission() { return "uch.use"; }

    @Override
    public void execute(CommandSender sender, List<String> args) {
        String prefix = ChatColor.GRAY + "[" + ChatColor.AQUA + "UCH" + ChatColor.GRAY + "] ";

        if (args.isEmpty()) {
            sender.sendMessage(prefix + ChatColor.AQUA + "debug subcommands:");
            sender.sendMessage(ChatColor.GRAY + "  /uch debug plugins " + ChatColor.DARK_GRAY + "— list scanned plugins");
            sender.sendMessage(ChatColor.GRAY + "  /uch debug configs <plugin> " + ChatColor.DARK_GRAY + "— list configs of a plugin");
            return;
        }

        // Subcommand matching ignores case, so "PLUGINS" works too; arguments after the needed
        // ones are ignored.
        switch (args.get(0).toLowerCase()) {
            case "plugins" -> listPlugins(sender, prefix);
            case "configs" -> {
                if (args.size() < 2) {
                    sender.sendMessage(prefix + ChatColor.RED + "usage: /uch debug configs <plugin>");
                    return;
                }
                listConfigs(sender, prefix, args.get(1));
            }
            default -> sender.sendMessage(prefix + ChatColor.RED + "unknown debug subcommand: " + args.get(0));
        }
    }

    private void listPlugins(CommandSender sender, String prefix) {
        List<PluginDescriptor> plugins = lifecycle.registry().plugins();
        sender.sendMessage(prefix + ChatColor.AQUA + "scanned plugins (" + plugins.size() + "):");
        for (PluginDescriptor p : plugins) {
            // The config count is looked up by plugin name for each plugin; the dot is green for
            // enabled plugins and dark gray otherwise.
            int configs = lifecycle.registry().configs(p.name()).size();
            ChatColor dot = p.enabled() ? ChatColor.GREEN : ChatColor.DARK_GRAY;
            sender.sendMessage(ChatColor.GRAY + "  " + dot + "● " + ChatColor.WHITE + p.name()
                    + ChatColor.DARK_GRAY + " v" + p.version()
                    + ChatColor.GRAY + " — " + ChatColor.WHITE + configs + ChatColor.DARK_GRAY + " configs");
        }
    }

    private void listConfigs(CommandSender sender, String prefix, String pluginName) {
        List<ConfigFileRef> configs = lifecycle.registry().configs(pluginName);
        // An unknown plugin name and a plugin with no configs both end here, since only an empty
        // list is checked.
        if (configs.isEmpty()) {
            sender.sendMessage(prefix + ChatColor.YELLOW + "no configs found for plugin '" + pluginName + "'");
            return;
        }
        sender.sendMessage(prefix + ChatColor.AQUA + "configs of " + ChatColor.WHITE + pluginName
                + ChatColor.AQUA + " (" + configs.size() + "):");
        for (ConfigFileRef c : configs) {
            // Size is printed in bytes with a trailing b, e.g. a 2048-byte file shows as 2048b.
            sender.sendMessage(ChatColor.GRAY + "  " + ChatColor.WHITE + c.relativePath()
                    + ChatColor.DARK_GRAY + "  (" + c.sizeBytes() + "b, " + c.status() + ")");
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, List<String> args) {
        if (args.size() == 1) return List.of("plugins", "configs");
        // Second-argument completion applies only after configs and matches plugin names by
        // case-insensitive prefix, e.g. "ess" matches a name starting with "Ess".
        if (args.size() == 2 && "configs".equalsIgnoreCase(args.get(0))) {
            return lifecycle.registry().plugins().stream()
                    .map(PluginDescriptor::name)
                    .filter(n -> n.toLowerCase().startsWith(args.get(1).toLowerCase()))
                    .toList();
        }
        return List.of();
    }
}
