// Stand-in for the Bukkit/Paper server API (called members only).
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    PluginManager getPluginManager();
}
