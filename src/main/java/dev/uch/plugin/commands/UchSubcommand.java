/*
 * Contract for one subcommand: its name, required permission, how it runs, and its tab
 * completions.
 */
package dev.uch.plugin.commands;

import java.util.List;

import org.bukkit.command.CommandSender;

public interface UchSubcommand {
    String name();
    /** Permission required to invoke. */
    String permission();
    void execute(CommandSender sender, List<String> args);
    /** Positional tab completions. */
    List<String> tabComplete(CommandSender sender, List<String> args);
}
