// Stand-in for the Bukkit/Paper server API (called members only).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
