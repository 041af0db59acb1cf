/*
 * Builds journal writes as Op values and runs a list of them in one transaction. It also reads
 * journal rows back as intervals, and completed goals and rewards as events, within a time window.
 * The static factories only describe SQL; executeBatch is the only part that writes. Each update
 * op finds its row by uuid and start time, so the start it is given must equal the one inserted.
 * The readers go through DatabaseHandler.query and wrap SQLException in IllegalStateException.
 */
package me.telteno.playtimemanager.Database.DAOs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.telteno.playtimemanager.Database.DatabaseHandler;

/**
 * Reads and writes the playtime, AFK and vanish journals. Times are epoch milliseconds; an open
 * row is stored with its end equal to its start.
 */
public class JournalDAO {

    /** One write of a batch: the statement and its parameters in order. */
    public record Op(String sql, Object... params) {}

    /**
     * label is the goal name, or "mainInstanceId:requiredJoins" for a reward; at is epoch
     * milliseconds.
     */
    public record Event(String label, long at) {}

    /**
     * sessionLogin is the login of the owning session; for playtime rows it equals start.
     */
    public record Interval(long sessionLogin, long start, long end) {}

    private final DatabaseHandler db;

    public JournalDAO(DatabaseHandler db) {
        this.db = db;
    }

    public static Op insertSession(String uuid, long login) {
        // logout is set to login, so the row is open with zero length until updateSessionLogout
        // closes it.
        return new Op("INSERT INTO playtime_journal (uuid, login, logout) VALUES (?, ?, ?)", uuid, login, login);
    }

    public static Op updateSessionLogout(String uuid, long login, long logout) {
        // The row is matched by uuid and login, so two sessions of one player with the same login
        // millisecond would both be updated.
        return new Op("UPDATE playtime_journal SET logout = ? WHERE uuid = ? AND login = ?", logout, uuid, login);
    }

    public static Op insertAfk(String uuid, long sessionLogin, long start) {
        return new Op("INSERT INTO afk_journal (uuid, session_login, afk_start, afk_end) VALUES (?, ?, ?, ?)",
                uuid, sessionLogin, start, start);
    }

    public static Op updateAfkEnd(String uuid, long start, long end) {
        return new Op("UPDATE afk_journal SET afk_end = ? WHERE uuid = ? AND afk_start = ?", end, uuid, start);
    }

    public static Op insertVanish(String uuid, long sessionLogin, long start) {
        return new Op("INSERT INTO vanish_journal (uuid, session_login, vanish_start, vanish_end) VALUES (?, ?, ?, ?)",
                uuid, sessionLogin, start, start);
    }

    public static Op updateVanishEnd(String uuid, long start, long end) {
        return new Op("UPDATE vanish_journal SET vanish_end = ? WHERE uuid = ? AND vanish_start = ?",
                end, uuid, start);
    }

    /**
     * These are meant for executeBatch, so the three tables are cleared together or not at all.
     */
    public static List<Op> deleteAll() {
        return List.of(new Op("DELETE FROM playtime_journal"), new Op("DELETE FROM afk_journal"),
                new Op("DELETE FROM vanish_journal"));
    }

    public static List<Op> deleteOfPlayer(String uuid) {
        return List.of(new Op("DELETE FROM playtime_journal WHERE uuid = ?", uuid),
                new Op("DELETE FROM afk_journal WHERE uuid = ?", uuid),
                new Op("DELETE FROM vanish_journal WHERE uuid = ?", uuid));
    }

    /** Runs the ops in one transaction: on failure nothing of the batch is kept. */
    public void executeBatch(List<Op> ops) throws SQLException {
        try (Connection c = db.getConnection()) {
            // With auto-commit off, every op below belongs to one transaction until commit or
            // rollback.
            c.setAutoCommit(false);
            try {
                for (Op op : ops) {
                    try (PreparedStatement ps = DatabaseHandler.prepare(c, op.sql(), op.params())) {
                        ps.executeUpdate();
                    }
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        }
    }

    public List<Interval> getSessions(String uuid, long from, long to) {
        // Players with no overlapping row get an empty list instead of null.
        return intervals("playtime_journal", "login", "login", "logout", uuid, from, to).getOrDefault(uuid, List.of());
    }

    public List<Interval> getAfkIntervals(String uuid, long from, long to) {
        return intervals("afk_journal", "session_login", "afk_start", "afk_end", uuid, from, to)
                .getOrDefault(uuid, List.of());
    }

    public List<Interval> getVanishIntervals(String uuid, long from, long to) {
        return intervals("vanish_journal", "session_login", "vanish_start", "vanish_end", uuid, from, to)
                .getOrDefault(uuid, List.of());
    }

    /**
     * A null uuid drops the uuid filter; players with no overlapping row are absent from the map.
     */
    public Map<String, List<Interval>> getAllSessions(long from, long to) {
        return intervals("playtime_journal", "login", "login", "logout", null, from, to);
    }

    public Map<String, List<Interval>> getAllAfkIntervals(long from, long to) {
        return intervals("afk_journal", "session_login", "afk_start", "afk_end", null, from, to);
    }

    public Map<String, List<Interval>> getAllVanishIntervals(long from, long to) {
        return intervals("vanish_journal", "session_login", "vanish_start", "vanish_end", null, from, to);
    }

    /** Goals the player completed within [from, to), labelled with the goal name. */
    public List<Event> getCompletedGoals(String uuid, long from, long to) {
        return events("SELECT completed_at, goal_name FROM completed_goals WHERE user_uuid = ? ORDER BY id",
                false, uuid, from, to);
    }

    /** Join streak rewards the player received within [from, to), labelled "reward:joins". */
    public List<Event> getReceivedRewards(String uuid, long from, long to) {
        // A reward row yields the label "3:7" for main_instance_ID 3 and required_joins 7.
        return events("SELECT received_at, main_instance_ID, required_joins FROM received_rewards "
                + "WHERE user_uuid = ? ORDER BY id", true, uuid, from, to);
    }

    /** Rows that overlap [from, to) by their stored bounds, per uuid, each list ordered by start. */
    private Map<String, List<Interval>> intervals(String table, String session, String start, String end,
                                                  String uuid, long from, long to) {
        // Rows overlap the window when start < to and end > from. For [100, 200), rows 50..150 and
        // 150..150 are taken, while 200..300 and 20..100 are not; an open row starting exactly at
        // from is excluded. The column names are concatenated into the SQL, so callers pass only
        // fixed names.
        String sql = "SELECT uuid, " + session + ", " + start + ", " + end + " FROM " + table + " WHERE "
                + (uuid == null ? "" : "uuid = ? AND ") + start + " < ? AND " + end + " > ? ORDER BY " + start;
        // The order follows the placeholders: uuid if present, then to for "start < ?", then from
        // for "end > ?".
        Object[] params = uuid == null ? new Object[]{to, from} : new Object[]{uuid, to, from};
        Map<String, List<Interval>> result = new HashMap<>();
        try {
            for (Map.Entry<String, Interval> row : db.query(sql, rs -> Map.entry(rs.getString(1),
                    new Interval(rs.getLong(2), rs.getLong(3), rs.getLong(4))), params)) {
                // Rows arrive ordered by start, so each player's list stays in start order.
                result.computeIfAbsent(row.getKey(), k -> new ArrayList<>()).add(row.getValue());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read " + table, e);
        }
        return result;
    }

    /**
     * The time column is read with getTimestamp and filtered here, since its storage differs between
     * the databases (SQLite keeps text).
     */
    private List<Event> events(String sql, boolean reward, String uuid, long from, long to) {
        try {
            List<Event> events = db.query(sql, rs -> {
                // A null time maps to a null entry, which removeIf drops below.
                Timestamp at = rs.getTimestamp(1);
                return at == null ? null : new Event(
                        reward ? rs.getInt(2) + ":" + rs.getInt(3) : rs.getString(2), at.getTime());
            }, uuid);
            // The window is half-open: an event at exactly from is kept and one at to is dropped.
            // Every row of the player is read before this filter.
            events.removeIf(e -> e == null || e.at() < from || e.at() >= to);
            return events;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the journal events", e);
        }
    }
}
