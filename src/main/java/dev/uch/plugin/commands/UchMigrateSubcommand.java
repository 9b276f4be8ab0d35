package dev.uch.plugin.commands;

import dev.uch.plugin.HubLifecycle;

import java.util.List;

import org.bukkit.command.CommandSender;

public final class UchMigrateSubcommand implements UchSubcommand {

    private final HubLifecycle lifecycle;

    public UchMigrateSubcommand(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    @Override public String name() { return "migrate"; }
    @Override public String permission() { return "uch.use"; }

    @Override
    public void execute(CommandSender sender, List<String> args) {
        // This command only prints a message and does nothing else.
        sender.sendMessage("[uch migrate] not implemented in skeleton build");
    }

    @Override
    public List<String> tabComplete(CommandSender sender, List<String> args) {
        return List.of();
    }
}
