package me.telteno.playtimemanager.Users;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.PlayTimeManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Tracks the online players: their database user and when they joined. */
public class OnlineUsersManager {

    private static OnlineUsersManager instance;

    /** Keyed by player name. */
    private final Map<String, DBUser> users = new ConcurrentHashMap<>();
    /** Join time in epoch milliseconds, keyed by uuid. */
    private final Map<String, Long> joins = new ConcurrentHashMap<>();

    private OnlineUsersManager() {
    }

    public static synchronized OnlineUsersManager getInstance() {
        if (instance == null) {
            instance = new OnlineUsersManager();
        }
        return instance;
    }

    /** The online player's user, or null until his row is loaded. */
    public DBUser getEffectiveUser(String name) {
        return users.get(name);
    }

    /** Creates or updates the player's row, then makes him the effective user. */
    public void addOnlineUser(Player player) {
        String uuid = player.getUniqueId().toString();
        String name = player.getName();
        long now = System.currentTimeMillis();
        joins.put(uuid, now);
        PlayTimeManager plugin = PlayTimeManager.getInstance();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                DatabaseHandler.getInstance().getPlayerDAO().saveNickname(uuid, name, now);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not save the player " + name, e);
                return;
            }
            // Atomic with the removal on quit, so a player who already left is not added back.
            joins.computeIfPresent(uuid, (k, join) -> {
                users.put(name, new DBUser(uuid, name));
                return join;
            });
        });
    }

    /** Drops the player and adds the session's length to his playtime. */
    public void removeOnlineUser(Player player) {
        removeOnlineUser(player, false);
    }

    /** The same; with blocking, the playtime is written before this returns, as the plugin's disable needs. */
    public void removeOnlineUser(Player player, boolean blocking) {
        String uuid = player.getUniqueId().toString();
        Long join = joins.remove(uuid);
        users.remove(player.getName());
        if (join == null) {
            return;
        }
        long now = System.currentTimeMillis();
        PlayTimeManager plugin = PlayTimeManager.getInstance();
        Runnable save = () -> {
            try {
                DatabaseHandler.getInstance().getPlayerDAO().addSession(uuid, (now - join) / 50, now);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not save the playtime of " + player.getName(), e);
            }
        };
        if (blocking) {
            save.run();
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, save);
        }
    }
}
