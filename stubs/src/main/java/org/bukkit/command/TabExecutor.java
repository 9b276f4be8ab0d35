// Stand-in for the Paper server API, written for this project's tests and local runs; not the real server.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
