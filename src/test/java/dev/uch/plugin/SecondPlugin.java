package dev.uch.plugin;

import org.bukkit.plugin.java.JavaPlugin;

/** Main class of the second plug-in jar that TestHub builds. */
public final class SecondPlugin extends JavaPlugin {
}
