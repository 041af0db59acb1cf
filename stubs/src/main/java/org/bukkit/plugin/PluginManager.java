// Stand-in for the Bukkit/Paper server API (called members only).
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    /** Null when no plugin of that name is loaded. */
    Plugin getPlugin(String name);
}
