// Stand-in for the Paper server API, written for this project's tests and local runs; not the real server.
// Note: Audience.sendMessage(Component) is a default that ends in a no-op; implementations must override it.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
