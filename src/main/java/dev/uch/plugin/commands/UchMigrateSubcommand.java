/*
 * Handles /uch migrate <plugin> <config>. It checks that the plugin, the config and a schema exist
 * in the registry, reads the file's current configVersion, and passes file, schema, start version
 * and sender name to the migration service. A NOOP outcome reports the version as current. Any
 * other outcome reports the version span, steps, warnings and backup id and publishes a
 * config.migrated hub event. Migration failures show the message and up to five validation errors;
 * read failures show the IO message.
 */
package dev.uch.plugin.commands;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.migration.MigrationException;
import dev.uch.plugin.migration.MigrationResult;
import dev.uch.plugin.model.ConfigFileRef;
import dev.uch.plugin.model.PluginDescriptor;
import dev.uch.plugin.model.SchemaDoc;
import dev.uch.plugin.validation.ValidationError;
import dev.uch.plugin.web.events.HubEvent;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Migrates one config from the version in its configVersion key (1 when absent) to its schema's.
 */
public final class UchMigrateSubcommand implements UchSubcommand {

    private final HubLifecycle lifecycle;

    public UchMigrateSubcommand(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    @Override public String name() { return "migrate"; }
    @Override public String permission() { return "uch.use"; }

    @Override
    public void execute(CommandSender sender, List<String> args) {
        String prefix = ChatColor.GRAY + "[" + ChatColor.AQUA + "UCH" + ChatColor.GRAY + "] ";
        if (args.size() < 2) {
            sender.sendMessage(prefix + ChatColor.RED + "usage: /uch migrate <plugin> <config>");
            return;
        }
        String plugin = args.get(0);
        String config = args.get(1);
        // Checks run in the order plugin, config, schema, so each error message names the first
        // missing piece.
        if (lifecycle.registry().plugin(plugin).isEmpty()) {
            sender.sendMessage(prefix + ChatColor.RED + "unknown plugin '" + plugin + "'");
            return;
        }
        Optional<ConfigFileRef> ref = lifecycle.registry().config(plugin, config);
        if (ref.isEmpty()) {
            sender.sendMessage(prefix + ChatColor.RED + "unknown config '" + config + "' of " + plugin);
            return;
        }
        // A null schema means there is nothing to migrate to, and is reported as a warning rather
        // than an error.
        SchemaDoc schema = lifecycle.registry().schema(plugin, config);
        if (schema == null) {
            sender.sendMessage(prefix + ChatColor.YELLOW + plugin + "/" + config + " has no schema to migrate to");
            return;
        }
        try {
            // path() returns a missing node rather than null, so asInt(1) falls back without a
            // null check; a non-numeric value also falls back to 1.
            int from = lifecycle.yamlIO().read(ref.get().absolutePath()).path("configVersion").asInt(1);
            MigrationResult r = lifecycle.migrations().migrate(ref.get(), schema, from, sender.getName());
            // NOOP returns before publishing, so only real migrations emit config.migrated.
            if (r.outcome() == MigrationResult.Outcome.NOOP) {
                sender.sendMessage(prefix + ChatColor.GREEN + config + " is already at version " + r.toVersion());
                return;
            }
            sender.sendMessage(prefix + ChatColor.GREEN + "migrated " + config + " v" + r.fromVersion()
                    + " → v" + r.toVersion() + ChatColor.GRAY + " (" + r.stepsRun() + " steps, "
                    + r.warnings() + " warnings, backup " + r.backupId() + ")");
            // The event detail takes the form "v1→v3" for a migration from version 1 to 3.
            lifecycle.events().publish(HubEvent.of("config.migrated", plugin, config,
                    "v" + r.fromVersion() + "→v" + r.toVersion()));
        } catch (MigrationException e) {
            sender.sendMessage(prefix + ChatColor.RED + "migration failed: " + e.getMessage());
            // report() can be null, in which case only the message is shown.
            if (e.report() != null) {
                for (ValidationError err : e.report().errors().stream().limit(5).toList()) {
                    sender.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + err.path()
                            + ChatColor.GRAY + ": " + err.message());
                }
            }
        } catch (IOException e) {
            sender.sendMessage(prefix + ChatColor.RED + "cannot read " + config + ": " + e.getMessage());
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, List<String> args) {
        if (args.size() == 1) {
            return lifecycle.registry().plugins().stream().map(PluginDescriptor::name)
                    .filter(n -> n.toLowerCase().startsWith(args.get(0).toLowerCase())).toList();
        }
        if (args.size() == 2) {
            // Config completion matches relativePath by case-sensitive prefix, unlike plugin
            // names, which are compared case-insensitively.
            return lifecycle.registry().configs(args.get(0)).stream().map(ConfigFileRef::relativePath)
                    .filter(p -> p.startsWith(args.get(1))).toList();
        }
        return List.of();
    }
}
