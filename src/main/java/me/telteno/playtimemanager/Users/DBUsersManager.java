package me.telteno.playtimemanager.Users;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.PlayTimeManager;

import org.bukkit.Bukkit;

/** Finds players in the database, online or not. */
public class DBUsersManager {

    private static DBUsersManager instance;

    private DBUsersManager() {
    }

    public static synchronized DBUsersManager getInstance() {
        if (instance == null) {
            instance = new DBUsersManager();
        }
        return instance;
    }

    /**
     * Looks the nickname up, ignoring case, on an async task and calls back on that thread with the
     * user, or null when he is unknown or the lookup failed. The context names the caller in the log.
     */
    public void getUserFromNicknameAsyncWithContext(String nickname, String context, Consumer<DBUser> callback) {
        PlayTimeManager plugin = PlayTimeManager.getInstance();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            DBUser user = null;
            try {
                user = DatabaseHandler.getInstance().getPlayerDAO().getUserByNickname(nickname);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not look up " + nickname + " for the " + context, e);
            }
            callback.accept(user);
        });
    }

    /** Nicknames of the players flagged as hidden from the leaderboards. */
    public List<String> getPlayersHiddenFromLeaderBoard() {
        try {
            return DatabaseHandler.getInstance().getPlayerDAO().getHiddenNicknames();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the players hidden from the leaderboard", e);
        }
    }
}
