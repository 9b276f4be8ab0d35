/*
 * Handles /uch scan. It makes the registry implementation rescan plugins and times the call, then
 * reports plugin, config and error counts and lists each error from the last scan. Without a
 * registry implementation it sends the degraded-mode message and scans nothing.
 */
package dev.uch.plugin.commands;

import dev.uch.plugin.HubLifecycle;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public final class UchScanSubcommand implements UchSubcommand {

    private final HubLifecycle lifecycle;

    public UchScanSubcommand(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    @Override public String name() { return "scan"; }
    @Override public String permission() { return "uch.use"; }

    @Override
    public void execute(CommandSender sender, List<String> args) {
        String prefix = ChatColor.GRAY + "[" + ChatColor.AQUA + "UCH" + ChatColor.GRAY + "] ";
        if (lifecycle.registryImpl() == null) {
            sender.sendMessage(prefix + ChatColor.RED + "registry not available (degraded mode)");
            return;
        }
        sender.sendMessage(prefix + ChatColor.AQUA + "Rescanning plugins…");
        // Elapsed time covers only rescan() in wall-clock milliseconds, e.g. t0=1000 and t1=1250
        // prints 250ms.
        long t0 = System.currentTimeMillis();
        lifecycle.registryImpl().rescan();
        long t1 = System.currentTimeMillis();
        // Counts are read after rescan returns; the plugin count comes from registry() and the
        // other two from registryImpl().
        int plugins = lifecycle.registry().plugins().size();
        int configs = lifecycle.registryImpl().totalConfigs();
        int errors = lifecycle.registryImpl().lastErrors().size();
        sender.sendMessage(prefix + ChatColor.GREEN + "Done. "
                + ChatColor.WHITE + plugins + ChatColor.GRAY + " plugins, "
                + ChatColor.WHITE + configs + ChatColor.GRAY + " configs, "
                + (errors > 0 ? ChatColor.YELLOW : ChatColor.GRAY) + errors + " errors"
                + ChatColor.GRAY + " in " + ChatColor.WHITE + (t1 - t0) + "ms");
        // The error list is read from lastErrors() again here, after its size was counted above.
        if (errors > 0) {
            sender.sendMessage(prefix + ChatColor.YELLOW + "Errors:");
            for (String e : lifecycle.registryImpl().lastErrors()) {
                sender.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + e);
            }
        }
    }

    @Override public List<String> tabComplete(CommandSender sender, List<String> args) { return List.of(); }
}
