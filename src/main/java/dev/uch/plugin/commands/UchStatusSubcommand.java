/*
 * Implements the status subcommand, which collects plugin and server facts into lines and sends
 * them to the caller as one banner. It reads health, uptime, the degraded reason, registry scan
 * figures and maintenance state from the shared HubLifecycle. It counts enabled plugins through
 * Bukkit's plugin manager. Optional lines appear only when they apply: the degraded reason, scan
 * statistics when a registry implementation exists, and a maintenance warning. Tab completion
 * offers nothing.
 */
package dev.uch.plugin.commands;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.util.ConsoleArt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class UchStatusSubcommand implements UchSubcommand {

    private final HubLifecycle lifecycle;

    public UchStatusSubcommand(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    @Override public String name()       { return "status"; }
    @Override public String permission() { return "uch.use"; }

    @Override
    public void execute(CommandSender sender, List<String> args) {
        Plugin uch = lifecycle.plugin();
        Plugin[] all = Bukkit.getPluginManager().getPlugins();
        int enabled = 0;
        // Counts enabled plugins in one pass, and the disabled figure below is the total minus
        // this count: 40 plugins with 37 enabled shows 3 disabled.
        for (Plugin p : all) if (p.isEnabled()) enabled++;

        String stateLabel = lifecycle.isHealthy()
                ? ConsoleArt.ok("● healthy")
                : ConsoleArt.err("● degraded");

        List<String> lines = new ArrayList<>();
        lines.add(ConsoleArt.key("Plugin", "&f" + uch.getPluginMeta().getVersion()));
        lines.add(ConsoleArt.key("Server", "&f" + Bukkit.getName() + " &7" + Bukkit.getVersion()));
        lines.add(ConsoleArt.key("API",    "&f" + Bukkit.getBukkitVersion()));
        lines.add(ConsoleArt.key("Java",   "&f" + System.getProperty("java.version")));
        lines.add(ConsoleArt.key("Uptime", "&f" + formatUptime(lifecycle.uptime())));
        lines.add(ConsoleArt.key("State",  stateLabel));
        // The reason line is added only when the hub is unhealthy, and degradedMode is read only
        // in that case.
        if (!lifecycle.isHealthy()) {
            lines.add(ConsoleArt.key("Reason", ConsoleArt.err(lifecycle.degradedMode().reason())));
        }

        lines.add("");
        lines.add(ConsoleArt.key("Plugins on server", "&f" + all.length + " &7(&a" + enabled + " enabled&7, &8" + (all.length - enabled) + " disabled&7)"));

        // When registryImpl() returns null, both scan lines are left out.
        if (lifecycle.registryImpl() != null) {
            int pluginsSeen = lifecycle.registry().plugins().size();
            int configsSeen = lifecycle.registryImpl().totalConfigs();
            int errs        = lifecycle.registryImpl().lastErrors().size();
            // The color code in front of the error count changes as soon as at least one error was
            // recorded.
            lines.add(ConsoleArt.key("Scanned", "&f" + pluginsSeen + " &7plugins, &f" + configsSeen + " &7configs, "
                    + (errs > 0 ? "&e" : "&a") + errs + " &7errors"));
            lines.add(ConsoleArt.key("Last scan", "&f" + lifecycle.registryImpl().lastScanDuration().toMillis() + "ms"));
        }

        // A blank spacer goes before the maintenance warning, and both appear only while
        // maintenance is on.
        if (lifecycle.maintenanceState().isMaintenance()) {
            lines.add("");
            lines.add(ConsoleArt.warn("⚠ Maintenance mode active — writes are blocked."));
        }

        ConsoleArt.sendBanner(sender, "UniversalConfigHub status", lines);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, List<String> args) { return List.of(); }

    /**
     * Shows the largest units only: with days present, seconds are dropped. For example, 90061
     * seconds gives 1d 1h 1m, 3725 seconds gives 1h 2m 5s, and 45 seconds gives 45s. Hours,
     * minutes and seconds are remainders within the next larger unit.
     */
    private static String formatUptime(Duration d) {
        long days = d.toDays();
        long hours = d.toHoursPart();
        long minutes = d.toMinutesPart();
        long seconds = d.toSecondsPart();
        if (days > 0)   return days + "d " + hours + "h " + minutes + "m";
        if (hours > 0)  return hours + "h " + minutes + "m " + seconds + "s";
        if (minutes > 0) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }
}
