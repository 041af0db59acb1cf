package me.telteno.playtimemanager.Database.DAOs;

import java.sql.SQLException;
import java.util.List;

import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.Users.DBUser;

/** Reads and writes the players' rows in play_time. */
public class PlayerDAO {

    private final DatabaseHandler db;

    public PlayerDAO(DatabaseHandler db) {
        this.db = db;
    }

    /** The stored nickname, or null when the uuid is unknown. */
    public String getNickname(String uuid) {
        try {
            List<String> names = db.query("SELECT nickname FROM play_time WHERE uuid = ?", rs -> rs.getString(1), uuid);
            return names.isEmpty() ? null : names.get(0);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the nickname of " + uuid, e);
        }
    }

    /** The player with this nickname, whatever its case, or null. */
    public DBUser getUserByNickname(String nickname) throws SQLException {
        List<DBUser> users = db.query("SELECT uuid, nickname FROM play_time WHERE LOWER(nickname) = LOWER(?)",
                rs -> new DBUser(rs.getString(1), rs.getString(2)), nickname);
        return users.isEmpty() ? null : users.get(0);
    }

    /** Stores the current nickname, creating the row with its first join when the player has none. */
    public void saveNickname(String uuid, String nickname, long firstJoin) throws SQLException {
        if (db.update("UPDATE play_time SET nickname = ? WHERE uuid = ?", nickname, uuid) == 0) {
            db.update("INSERT INTO play_time (uuid, nickname, first_join) VALUES (?, ?, ?)", uuid, nickname, firstJoin);
        }
    }

    /** Adds a session's ticks to the playtime and records when the player was last seen. */
    public void addSession(String uuid, long ticks, long lastSeen) throws SQLException {
        db.update("UPDATE play_time SET playtime = playtime + ?, last_seen = ? WHERE uuid = ?", ticks, lastSeen, uuid);
    }

    public List<String> getHiddenNicknames() throws SQLException {
        return db.query("SELECT nickname FROM play_time WHERE hidden_from_leaderboard = 1", rs -> rs.getString(1));
    }
}
