package dev.uch.plugin.util;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Renders fixed-width text boxes for console / in-game console output.
 *
 *  - inner banner width is 64 characters,
 *  - uses box-drawing characters (U+250C … U+2518),
 *  - each line is sent via its own {@link org.bukkit.command.CommandSender#sendMessage} call.
 *
 * Usage:
 * <pre>
 *   ConsoleArt.sendBanner(console, "UCH :: drift", List.of(
 *       "server.id      : hub-1",
 *       "proxy.enabled  : true",
 *       "drift keys     : 47"
 *   ));
 * </pre>
 */
public final class ConsoleArt {

    private static final char TL = '┌';
    private static final char TR = '┐';
    private static final char BL = '└';
    private static final char BR = '┘';
    private static final char H  = '─';
    private static final char V  = '│';

    /**
     * Inner width between the corner characters; framed rows count both bars inside this width, so
     * each row matches the top and bottom borders.
     */
    public static final int WIDTH = 64;

    private ConsoleArt() {}

    /**
     * Sends to the server console sender; lines must not be null, since the loop walks them
     * directly.
     */
    public static void sendBanner(String title, List<String> lines) {
        sendBanner(Bukkit.getConsoleSender(), title, lines);
    }

    /**
     * Render the banner with the explicit recipient, sending each banner line as its own
     * {@link CommandSender#sendMessage} call.
     */
    public static void sendBanner(CommandSender sender, String title, List<String> lines) {
        final String horiz = repeat(H, WIDTH);
        sender.sendMessage(translate("&8" + TL + horiz + TR));

        // A null or empty title skips both the title row and the blank spacer row below it.
        if (title != null && !title.isEmpty()) {
            sender.sendMessage(translate(framed("&b&l" + title)));
            sender.sendMessage(translate(framed("")));
        }
        for (String line : lines) {
            sender.sendMessage(translate(framed(line)));
        }

        // Concatenating chars with a String literal first keeps them as characters, not numeric
        // char values.
        sender.sendMessage(translate("&8" + BL + horiz + BR));
    }

    /** Wraps {@code content} between two vertical bars, padding to {@link #WIDTH}; overlong content gets no closing bar. */
    private static String framed(String content) {
        // Strip Bukkit colour codes for length accounting so colour escapes don't break alignment.
        String visible = ChatColor.stripColor(translate(content));
        // The two subtracted columns are the left bar and its trailing space; for example, 10
        // visible characters give pad 52, and 53 spaces plus the closing bar fill the row.
        int pad = WIDTH - visible.length() - 2;
        if (pad < 0) {
            // Content too wide to fit is sent unpadded and without a closing bar, so that row
            // stays ragged.
            return "&8" + V + "&r " + content;
        }
        // The reset code after the left bar stops its dark colour leaking into the content.
        return "&8" + V + "&r " + content + repeat(' ', pad + 1) + "&8" + V;
    }

    private static String translate(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    private static String repeat(char c, int n) {
        // A negative n throws NegativeArraySizeException; callers pass only WIDTH or a
        // non-negative pad.
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** Convenience: coloured key/value line. */
    public static String key(String label, String value) {
        // Returns raw '&' codes; they become colours only after passing through a banner method.
        return "&7" + label + ": &f" + value;
    }

    public static String ok(String text)   { return "&a" + text; }
    public static String warn(String text) { return "&e" + text; }
    public static String err(String text)  { return "&c" + text; }
    public static String muted(String text){ return "&8" + text; }
}
