/*
 * Handles /uch editor by building the web dashboard URL, with the plaintext access token as the
 * key query parameter, and sending it to the sender. It needs a running web server from the
 * lifecycle and an available token. It then reads bind address, port and TLS flag from the
 * plugin's config.yml. The console gets the URL as plain text; other senders get a clickable link
 * that opens it, plus a line that copies it.
 */
package dev.uch.plugin.commands;

import dev.uch.plugin.HubLifecycle;
import dev.uch.plugin.web.WebDashboardServer;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public final class UchEditorSubcommand implements UchSubcommand {

    private final HubLifecycle lifecycle;

    public UchEditorSubcommand(HubLifecycle lifecycle) { this.lifecycle = lifecycle; }

    @Override public String name() { return "editor"; }
    @Override public String permission() { return "uch.use"; }

    @Override
    public void execute(CommandSender sender, List<String> args) {
        WebDashboardServer web = lifecycle.webServer();
        // A missing server and a stopped one both end here, before any token is read.
        if (web == null || !web.isRunning()) {
            sender.sendMessage(Component.text("[UCH] ", NamedTextColor.GRAY)
                    .append(Component.text("Web dashboard is not running. Check config.yml.", NamedTextColor.RED)));
            return;
        }
        // An empty Optional becomes null, which triggers the error message below.
        String tok = lifecycle.tokens().plaintext().orElse(null);
        if (tok == null) {
            sender.sendMessage(Component.text("[UCH] ", NamedTextColor.GRAY)
                    .append(Component.text("Token not available.", NamedTextColor.RED)));
            return;
        }
        FileConfiguration cfg = lifecycle.plugin().getConfig();
        String bind = cfg.getString("web.bind.address", "127.0.0.1");
        int port = cfg.getInt("web.bind.port", 7642);
        String scheme = cfg.getBoolean("tls.enabled", false) ? "https://" : "http://";
        String url = scheme + bind + ":" + port + "/dashboard/?key=" + tok;

        // The console gets the bare URL and returns here; every other sender gets the interactive
        // messages below.
        if (sender instanceof ConsoleCommandSender) {
            sender.sendMessage(Component.text("[UCH] ", NamedTextColor.GRAY)
                    .append(Component.text("Dashboard URL: ", NamedTextColor.AQUA))
                    .append(Component.text(url, NamedTextColor.WHITE)));
            return;
        }

        Component msg = Component.text()
                .append(Component.text("[UCH] ", NamedTextColor.GRAY))
                .append(Component.text("Open dashboard ", NamedTextColor.AQUA))
                .append(Component.text("[click here]")
                        .color(NamedTextColor.GREEN)
                        .decorate(TextDecoration.UNDERLINED, TextDecoration.BOLD)
                        .clickEvent(ClickEvent.openUrl(url))
                        .hoverEvent(HoverEvent.showText(
                                Component.text("Open in your browser\n", NamedTextColor.GRAY)
                                        .append(Component.text(url, NamedTextColor.WHITE)))))
                .build();
        sender.sendMessage(msg);

        // This line puts the same URL on the clipboard when clicked, separate from the link above
        // that opens it.
        Component copyLine = Component.text("Or copy: ", NamedTextColor.DARK_GRAY)
                .append(Component.text(url, NamedTextColor.GRAY)
                        .clickEvent(ClickEvent.copyToClipboard(url))
                        .hoverEvent(HoverEvent.showText(
                                Component.text("Click to copy", NamedTextColor.GRAY))));
        sender.sendMessage(copyLine);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, List<String> args) {
        return List.of();
    }
}
