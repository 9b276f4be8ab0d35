/*
 * Dispatches /uch to six subcommands, all built on the same lifecycle and keyed by their name().
 * onCommand looks up the first argument in lower case and checks the sender's permission. It then
 * passes the remaining arguments to the subcommand. Tab completion uses the same lookup and
 * permission gate, and allowed() supplies both the usage line and first-word completion.
 */
package dev.uch.plugin.commands;

import dev.uch.plugin.HubLifecycle;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * The /uch command: routes the first argument to a subcommand by name(), gated by its
 * permission().
 */
public final class UchCommand implements TabExecutor {

    private static final String PREFIX = ChatColor.GRAY + "[" + ChatColor.AQUA + "UCH" + ChatColor.GRAY + "] ";

    /**
     * LinkedHashMap keeps the registration order, which is the order of names in usage and
     * completion; a later subcommand with the same name would replace an earlier one.
     */
    private final Map<String, UchSubcommand> subcommands = new LinkedHashMap<>();

    public UchCommand(HubLifecycle lifecycle) {
        for (UchSubcommand s : List.of(
                new UchStatusSubcommand(lifecycle),
                new UchScanSubcommand(lifecycle),
                new UchDebugSubcommand(lifecycle),
                new UchEditorSubcommand(lifecycle),
                new UchReloadSubcommand(lifecycle),
                new UchMigrateSubcommand(lifecycle))) {
            subcommands.put(s.name(), s);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(PREFIX + ChatColor.AQUA + "usage: /" + label + " <"
                    + String.join("|", allowed(sender, "")) + ">");
            return true;
        }
        // The typed name is lowercased before lookup, so /uch Scan is looked up as scan.
        UchSubcommand sub = subcommands.get(args[0].toLowerCase());
        if (sub == null) {
            sender.sendMessage(PREFIX + ChatColor.RED + "unknown subcommand: " + args[0]
                    + ChatColor.GRAY + " (try /" + label + ")");
            return true;
        }
        if (!sender.hasPermission(sub.permission())) {
            sender.sendMessage(PREFIX + ChatColor.RED + "you lack the permission " + sub.permission());
            return true;
        }
        // The subcommand sees only its own arguments: /uch migrate a b passes [a, b].
        sub.execute(sender, List.of(args).subList(1, args.length));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With no argument or a partial first word, lists the permitted names with that prefix,
        // e.g. "re" gives reload if the sender may use it.
        if (args.length <= 1) return allowed(sender, args.length == 0 ? "" : args[0].toLowerCase());
        UchSubcommand sub = subcommands.get(args[0].toLowerCase());
        // An unknown or forbidden subcommand completes nothing, so completion never offers
        // arguments for a command the sender cannot run.
        if (sub == null || !sender.hasPermission(sub.permission())) return List.of();
        return sub.tabComplete(sender, Arrays.asList(args).subList(1, args.length));
    }

    /** Names the sender may use that start with the given prefix. */
    private List<String> allowed(CommandSender sender, String prefix) {
        return subcommands.values().stream()
                .filter(s -> sender.hasPermission(s.permission()))
                .map(UchSubcommand::name)
                .filter(n -> n.startsWith(prefix))
                .toList();
    }
}
