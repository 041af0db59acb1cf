package me.telteno.playtimemanager.Web;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.Journal.JournalManager;

/**
 * Read-only JDBC queries backing the panel API. Opens its own connections through
 * {@link DatabaseHandler#getConnection()}.
 */
public class WebDAO {

    /** Whitelisted ORDER BY targets: request-supplied sort values map to these, never interpolated. */
    private static final Map<String, String> SORT_COLUMNS = Map.of(
            "nickname", "nickname",
            "playtime", "playtime",
            "afk", "afk_playtime",
            "artificial", "artificial_playtime",
            "lastSeen", "last_seen",
            "firstJoin", "first_join",
            "streak", "relative_join_streak");

    /** Column list shared by every player projection below. */
    private static final String PLAYER_COLS =
            "uuid, nickname, playtime, artificial_playtime, afk_playtime, last_seen, first_join, " +
            "relative_join_streak, absolute_join_streak";

    private final DatabaseHandler db;

    public WebDAO(DatabaseHandler db) {
        this.db = db;
    }

    /** Shared player projection; column index 1..9 in {@link #PLAYER_COLS} order. */
    private static Map<String, Object> playerRow(ResultSet rs) throws SQLException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uuid", rs.getString(1));
        m.put("nickname", rs.getString(2));
        m.put("playtime", rs.getLong(3));
        m.put("artificial", rs.getLong(4));
        m.put("afk", rs.getLong(5));
        m.put("lastSeen", nullableLong(rs, 6));
        m.put("firstJoin", nullableLong(rs, 7));
        m.put("relativeStreak", rs.getInt(8));
        m.put("absoluteStreak", rs.getInt(9));
        return m;
    }

    /** {@code getLong} maps SQL NULL to 0, indistinguishable from a real epoch 0 — null it instead. */
    private static Long nullableLong(ResultSet rs, int i) throws SQLException {
        long v = rs.getLong(i);
        return rs.wasNull() ? null : v;
    }

    // ---------------------------------------------------------------- overview

    public Map<String, Object> overview() throws SQLException {
        Map<String, Object> out = new LinkedHashMap<>();
        // One connection serves every overview query. databaseInfo opens its own, because it runs
        // only when the cache misses.
        try (Connection c = db.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*), COALESCE(SUM(playtime),0), COALESCE(SUM(afk_playtime),0), "
                  + "COALESCE(SUM(artificial_playtime),0) FROM play_time");
                 ResultSet rs = ps.executeQuery()) {
                // COUNT without GROUP BY always yields exactly one row, and COALESCE turns the
                // sums over an empty table into 0.
                rs.next();
                out.put("players", rs.getLong(1));
                out.put("totalPlaytime", rs.getLong(2));
                out.put("totalAfk", rs.getLong(3));
                out.put("totalArtificial", rs.getLong(4));
            }

            List<Map<String, Object>> top = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + PLAYER_COLS + " FROM play_time ORDER BY playtime DESC LIMIT 10");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) top.add(playerRow(rs));
            }
            out.put("top", top);

            // Distinct players per calendar day over the last 30 days, zeros included so the chart
            // is continuous. Grouped in Java because each stored timestamp needs flooring to a day.
            long dayMs = 86_400_000L;
            long today = System.currentTimeMillis() / dayMs;
            // Start of the UTC day 29 days before today, so the window is today plus the 29 days
            // before it, 30 buckets in all.
            long since = (today - 29) * dayMs;
            Map<Long, Set<String>> perDay = new TreeMap<>();
            // Pre-filled so every day appears even with no logins. A login that floors to a day
            // after today finds no entry and is dropped.
            for (long d = today - 29; d <= today; d++) perDay.put(d, new HashSet<>());
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid, login FROM playtime_journal WHERE login >= ?")) {
                ps.setLong(1, since);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // A set per day, so a player with several sessions on one day counts once.
                        Set<String> s = perDay.get(rs.getLong(2) / dayMs);
                        if (s != null) s.add(rs.getString(1));
                    }
                }
            }
            List<Map<String, Object>> days = new ArrayList<>();
            perDay.forEach((dayStart, ids) -> days.add(
                    Map.of("day", dayStart * dayMs, "players", ids.size())));
            out.put("activity", days);

            out.put("journal", journalStats(c, today, dayMs));
        }
        // The database size query is cached for six hours instead of running on every overview call.
        out.put("database", dbInfoCache.get("db", this::databaseInfo));
        // When databaseSize cannot measure the database, "bytes" is -1 rather than the call
        // failing.
        return out;
    }

    /** Admin-facing connection summary for the overview page: engine + its on-disk footprint. */
    private final TtlCache<String, Map<String, Object>> dbInfoCache = new TtlCache<>(6 * 3_600_000L, 1);

    private Map<String, Object> databaseInfo() throws SQLException {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("type", String.valueOf(db.getDatabaseType()));
        try (Connection c = db.getConnection()) {
            info.put("bytes", databaseSize(c));
        }
        return info;
    }

    /**
     * On-disk footprint of the connected database, or -1 when it cannot be measured (remote
     * database without the privilege, unexpected server). Best-effort by design: this powers one
     * overview card and must never fail the call around it.
     */
    private long databaseSize(Connection c) {
        // This switch has no default, so adding a database type makes it fail to compile until a
        // query is given here.
        String sql = switch (db.getDatabaseType()) {
            case SQLITE -> "SELECT page_count * page_size FROM pragma_page_count(), pragma_page_size()";
            case MYSQL -> "SELECT COALESCE(SUM(data_length + index_length), 0) FROM information_schema.tables"
                        + " WHERE table_schema = DATABASE()";
            case POSTGRESQL -> "SELECT pg_database_size(current_database())";
        };
        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // A query that returns no row is treated like a failure: -1.
            return rs.next() ? rs.getLong(1) : -1L;
        } catch (SQLException e) {
            return -1L;
        }
    }

    /** Heatmap slot: 15 minutes; a week holds 672 of them. */
    private static final long SLOT_MS = 15 * 60_000L;
    private static final int WEEK_SLOTS = 7 * 24 * 4;

    /** Session-length bucket edges in minutes. */
    private static final long[] LENGTH_LIMITS_MIN = {5, 15, 30, 60, 120, 240};

    /**
     * Journal aggregates over the last 30 days for the overview's stats row, heatmap and charts.
     * Sessions are read raw and bucketed here rather than in SQL: lengths need flooring and the
     * concurrency line needs a peak scan, neither of which translates across the three dialects.
     * <p>
     * Open sessions (logout &lt;= login) are skipped.
     */
    private Map<String, Object> journalStats(Connection c, long today, long dayMs) throws SQLException {
        long since = (today - 29) * dayMs;

        long sessions = 0, totalMs = 0, longestMs = 0, longestAt = 0;
        String longestBy = null;
        long[] lengths = new long[LENGTH_LIMITS_MIN.length + 1];
        long[] heat = new long[WEEK_SLOTS];
        long[] perDay = new long[30];
        Set<String> players = new HashSet<>();
        List<long[]> events = new ArrayList<>(); // {when, +1 login / -1 logout}

        try (PreparedStatement ps = c.prepareStatement(
                "SELECT j.uuid, p.nickname, j.login, j.logout FROM playtime_journal j "
              + "LEFT JOIN play_time p ON p.uuid = j.uuid "
              + "WHERE j.login >= ? AND j.logout > j.login")) {
            ps.setLong(1, since);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // len is always positive because the WHERE clause drops open and zero-length
                    // rows.
                    long login = rs.getLong(3), logout = rs.getLong(4), len = logout - login;
                    sessions++;
                    totalMs += len;
                    players.add(rs.getString(1));
                    // Strict > means a tie keeps the row read first.
                    if (len > longestMs) { longestMs = len; longestBy = rs.getString(2); longestAt = login; }
                    int bucket = 0;
                    while (bucket < LENGTH_LIMITS_MIN.length && len >= LENGTH_LIMITS_MIN[bucket] * 60_000L) bucket++;
                    lengths[bucket]++;
                    // Slots are counted from the epoch in UTC. The epoch fell on a Thursday, so
                    // slot 0 is Thursday 00:00–00:15 UTC.
                    heat[(int) ((login / SLOT_MS) % WEEK_SLOTS)]++;
                    // Only the last 30 days have buckets; anything outside that window just doesn't count.
                    int d = (int) (login / dayMs - (today - 29));
                    if (d >= 0 && d < 30) perDay[d] += len;
                    events.add(new long[]{login, 1});
                    events.add(new long[]{logout, -1});
                }
            }
        }

        // Peak simultaneous players. Sorting by time and routing logouts BEFORE logins at equal
        // timestamps makes back-to-back sessions count as one, not two.
        events.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        int cur = 0, peak = 0;
        long peakAt = 0;
        for (long[] e : events) {
            cur += (int) e[1];
            // peakAt is the first instant the highest count was reached. Sessions that began
            // before the window are not in events, so they do not raise the count.
            if (cur > peak) { peak = cur; peakAt = e[0]; }
        }

        // AFK intervals are attributed to their session_login, so they clip to this window for free.
        long afkMs = 0;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COALESCE(SUM(afk_end - afk_start), 0) FROM afk_journal "
              + "WHERE session_login >= ? AND afk_end > afk_start")) {
            ps.setLong(1, since);
            // COALESCE makes an empty window read as 0 instead of NULL.
            try (ResultSet rs = ps.executeQuery()) { rs.next(); afkMs = rs.getLong(1); }
        }

        long newPlayers = 0;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM play_time WHERE first_join >= ?")) {
            ps.setLong(1, since);
            try (ResultSet rs = ps.executeQuery()) { rs.next(); newPlayers = rs.getLong(1); }
        }

        Map<String, Object> j = new LinkedHashMap<>();
        j.put("sessions", sessions);
        j.put("totalMs", totalMs);
        // With no sessions the average is reported as 0 rather than dividing by zero.
        j.put("avgMs", sessions == 0 ? 0 : totalMs / sessions);
        j.put("afkMs", Math.min(afkMs, totalMs)); // a stray interval must not push AFK above total
        j.put("activePlayers", players.size());
        j.put("newPlayers", newPlayers);
        j.put("longestMs", longestMs);
        if (longestBy != null) j.put("longestBy", longestBy); // unknown name is left out
        j.put("longestAt", longestAt);
        j.put("peakPlayers", peak);
        j.put("peakAt", peakAt);
        List<Long> lens = new ArrayList<>();
        for (long v : lengths) lens.add(v);
        j.put("lengths", lens);
        List<Long> h = new ArrayList<>();
        for (long v : heat) h.add(v);
        j.put("heat", h);
        List<Long> pd = new ArrayList<>();
        for (long v : perDay) pd.add(v);
        j.put("onlinePerDay", pd);
        return j;
    }

    // ---------------------------------------------------------------- players

    public Map<String, Object> players(String search, String sort, boolean desc, int page, int size) throws SQLException {
        // Only values from SORT_COLUMNS ever reach the ORDER BY text; an unknown or null sort
        // falls back to playtime.
        String col = SORT_COLUMNS.getOrDefault(sort, "playtime");
        // size is kept within 1..100 and page is never negative.
        size = Math.min(Math.max(size, 1), 100);
        page = Math.max(page, 0);
        boolean hasSearch = search != null && !search.isBlank();
        // Lowercase both sides: LIKE is case-insensitive for ASCII on MySQL/SQLite but case-sensitive
        // on PostgreSQL. '!' is the escape character because search terms may contain '_' or '%'.
        String where = hasSearch ? " WHERE LOWER(nickname) LIKE ? ESCAPE '!'" : "";
        // '!' is escaped first; escaping it after '%' or '_' would double the escapes just added.
        // "a_b" becomes "%a!_b%".
        String like = hasSearch ? "%" + search.toLowerCase()
                .replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%" : null;

        Map<String, Object> out = new LinkedHashMap<>();
        try (Connection c = db.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM play_time" + where)) {
                if (hasSearch) ps.setString(1, like);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    out.put("total", rs.getLong(1));
                }
            }

            List<Map<String, Object>> rows = new ArrayList<>();
            String order = col + (desc ? " DESC" : " ASC");
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + PLAYER_COLS + " FROM play_time" + where
                    + " ORDER BY " + order + ", nickname ASC LIMIT ? OFFSET ?")) {
                int i = 1;
                // The LIMIT and OFFSET parameter positions shift by one when a search term is
                // bound.
                if (hasSearch) ps.setString(i++, like);
                ps.setInt(i++, size);
                ps.setInt(i, page * size);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) rows.add(playerRow(rs));
                }
            }
            out.put("rows", rows);
            out.put("page", page);
            out.put("size", size);
        }
        return out;
    }

    // ------------------------------------------------------------------ online

    /**
     * Players with a session today, in two groups: {@code now} (currently open session, with its
     * start as {@code since}) and {@code today} (session closed today, with {@code lastOnline}).
     * "Today" is the calendar day shifted by {@code tzMinutes}.
     */
    public Map<String, Object> online(int tzMinutes) throws SQLException {
        long dayMs = 86_400_000L;
        long off = tzMinutes * 60_000L;
        // Local midnight as a UTC instant: shift now by the offset, floor to a whole day, shift
        // back. With tzMinutes = 120, off = 7,200,000 ms, so today starts at 22:00 UTC of the
        // previous UTC day.
        long startOfToday = Math.floorDiv(System.currentTimeMillis() + off, dayMs) * dayMs - off;
        Map<String, Long> open = JournalManager.getInstance().openSessions(); // uuid -> login ms

        List<Map<String, Object>> now = new ArrayList<>();
        List<Map<String, Object>> today = new ArrayList<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT p." + PLAYER_COLS.replace(", ", ", p.")
                     + ", MAX(j.logout) FROM play_time p JOIN playtime_journal j"
                     + " ON j.uuid = p.uuid WHERE j.logout >= ? GROUP BY p.uuid")) {
            ps.setLong(1, startOfToday);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> m = playerRow(rs);
                    // Membership in the in-memory open-session map, not the journal, decides
                    // whether a player is online now.
                    Long since = open.get(rs.getString(1));
                    if (since != null) {
                        m.put("since", since);
                        now.add(m);
                    } else {
                        m.put("lastOnline", rs.getLong(10));
                        today.add(m);
                    }
                }
            }
        }
        // Open sessions the query above did not return are added from play_time.
        if (!open.isEmpty()) {
            Set<String> have = new HashSet<>();
            for (Map<String, Object> m : now) have.add((String) m.get("uuid"));
            for (Map.Entry<String, Long> e : open.entrySet()) {
                if (have.contains(e.getKey())) continue;
                // Each missing player costs one extra connection and query.
                try (Connection c = db.getConnection();
                     PreparedStatement ps = c.prepareStatement(
                             "SELECT " + PLAYER_COLS + " FROM play_time WHERE uuid = ?")) {
                    ps.setString(1, e.getKey());
                    try (ResultSet rs = ps.executeQuery()) {
                        // An open session with no play_time row is left out.
                        if (rs.next()) {
                            Map<String, Object> m = playerRow(rs);
                            m.put("since", e.getValue());
                            now.add(m);
                        }
                    }
                }
            }
        }
        // now: longest online first, ties by nickname. today: most recently seen first.
        now.sort(Comparator.<Map<String, Object>>comparingLong(m -> (long) m.get("since"))
                .thenComparing(m -> String.valueOf(m.get("nickname"))));
        today.sort(Comparator.<Map<String, Object>>comparingLong(m -> (long) m.get("lastOnline")).reversed());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("now", now);
        out.put("today", today);
        return out;
    }

    // ------------------------------------------------------------------ player

    /** Full profile: row, goals, rewards both ways, recent sessions, and the AFK and vanish intervals inside them. */
    public Map<String, Object> player(String uuid) throws SQLException {
        Map<String, Object> out = new LinkedHashMap<>();
        try (Connection c = db.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + PLAYER_COLS + " FROM play_time WHERE uuid = ?")) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    // An unknown uuid returns null, not an empty profile.
                    if (!rs.next()) return null;
                    out.putAll(playerRow(rs));
                }
            }

            // Goal and reward lists are capped at 500 rows, newest id first.
            out.put("goals", list(c,
                    "SELECT goal_name, completed_at, received, received_at FROM completed_goals "
                    + "WHERE user_uuid = ? ORDER BY id DESC LIMIT 500", uuid,
                    rs -> Map.of("name", rs.getString(1), "completedAt", str(rs, 2),
                            "received", rs.getInt(3) == 1, "receivedAt", str(rs, 4))));

            out.put("receivedRewards", list(c,
                    "SELECT main_instance_ID, required_joins, received_at FROM received_rewards "
                    + "WHERE user_uuid = ? ORDER BY id DESC LIMIT 500", uuid,
                    rs -> Map.of("rewardId", rs.getInt(1), "joins", rs.getInt(2), "at", str(rs, 3))));

            out.put("pendingRewards", list(c,
                    "SELECT main_instance_ID, required_joins, created_at, expired FROM rewards_to_be_claimed "
                    + "WHERE user_uuid = ? ORDER BY id DESC LIMIT 500", uuid,
                    rs -> Map.of("rewardId", rs.getInt(1), "joins", rs.getInt(2), "at", str(rs, 3),
                            "expired", rs.getInt(4) == 1)));

            // Newest sessions first. session_login matches playtime_journal.login.
            List<Map<String, Object>> sessions = list(c,
                    "SELECT login, logout FROM playtime_journal WHERE uuid = ? ORDER BY login DESC LIMIT 200",
                    uuid, rs -> Map.of("login", rs.getLong(1), "logout", rs.getLong(2)));
            out.put("sessions", sessions);

            // The login of the oldest of the up to 200 loaded sessions bounds both interval
            // queries. With no sessions, Long.MAX_VALUE makes them return nothing.
            long oldest = sessions.isEmpty() ? Long.MAX_VALUE : (long) sessions.get(sessions.size() - 1).get("login");
            out.put("afkIntervals", intervals(c,
                    "SELECT session_login, afk_start, afk_end FROM afk_journal "
                    + "WHERE uuid = ? AND session_login >= ? ORDER BY afk_start", uuid, oldest));
            // Vanish intervals within the loaded sessions.
            out.put("vanishIntervals", intervals(c,
                    "SELECT session_login, vanish_start, vanish_end FROM vanish_journal "
                    + "WHERE uuid = ? AND session_login >= ? ORDER BY vanish_start", uuid, oldest));
        }
        return out;
    }

    /**
     * Per-day activity from the journal: playtime and AFK milliseconds spread across local-day buckets
     * by overlap time (time before the first session counts as not-played). Open rows clip to now.
     * {@code days} &lt;= 0 means "from first session to today".
     */
    public Map<String, Object> playerDaily(String uuid, int days, int tzMinutes) throws SQLException {
        long dayMs = 86_400_000L;
        // The offset is clamped to ±840 minutes (±14 h) so an out-of-range request cannot move the
        // day grid by more than any real zone does.
        long off = TimeUnit.MINUTES.toMillis(Math.max(-840, Math.min(840, tzMinutes)));
        long now = System.currentTimeMillis();
        long today = Math.floorDiv(now + off, dayMs);

        try (Connection c = db.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM play_time WHERE uuid = ?")) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return null;
                }
            }
            long first = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT MIN(login) FROM playtime_journal WHERE uuid = ?")) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    first = rs.getLong(1);
                    // MIN over no rows is NULL; 0 stands for "no sessions" from here on.
                    if (rs.wasNull()) first = 0;
                }
            }
            // With no sessions the range collapses to today alone.
            long firstDay = first == 0 ? today : Math.floorDiv(first + off, dayMs);
            // A fixed window ends today and is capped at 3660 days, so days = 7 gives today-6 …
            // today and n = 7. It never starts before day 0 of the epoch.
            long startDay = days <= 0 ? firstDay : Math.max(today - Math.min(days, 3660) + 1, 0);
            // A first session dated after today would make n zero or negative; clamping keeps at
            // least one bucket.
            if (days <= 0) startDay = Math.min(startDay, today);
            int n = (int) (today - startDay + 1);
            long[] play = new long[n];
            long[] afk = new long[n];
            // The local midnight that starts bucket 0, as a UTC instant; rows ending before it
            // cannot add anything.
            long since = startDay * dayMs - off;

            // Open sessions (logout <= login) count up to now.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT login, logout FROM playtime_journal WHERE uuid = ? AND (logout > ? OR logout <= login)")) {
                ps.setString(1, uuid);
                ps.setLong(2, since);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        long login = rs.getLong(1), logout = rs.getLong(2);
                        // An open row (logout <= login) counts up to now.
                        spread(play, startDay, dayMs, off, login, logout > login ? logout : now);
                    }
                }
            }
            // An open AFK interval (end <= start) counts up to now only while its session, found by
            // session_login, is still open; otherwise it is skipped.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT a.afk_start, a.afk_end, (SELECT COUNT(*) FROM playtime_journal j "
                    + "WHERE j.uuid = a.uuid AND j.login = a.session_login AND j.logout <= j.login) "
                    + "FROM afk_journal a WHERE a.uuid = ? AND (a.afk_end > ? OR a.afk_end <= a.afk_start)")) {
                ps.setString(1, uuid);
                ps.setLong(2, since);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        long start = rs.getLong(1), end = rs.getLong(2);
                        if (end <= start) {
                            // The subquery counts open journal rows with the same login as this
                            // AFK row's session; zero means that session has closed.
                            if (rs.getLong(3) == 0) continue; // session no longer open
                            end = now;
                        }
                        spread(afk, startDay, dayMs, off, start, end);
                    }
                }
            }
            List<Map<String, Object>> rows = new ArrayList<>(n);
            for (int i = 0; i < n; i++)
                rows.add(Map.of("day", (startDay + i) * dayMs - off, "playtime", play[i],
                        "afk", Math.min(afk[i], play[i])));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("days", rows);
            out.put("firstSession", first == 0 ? null : first);
            // totalDays counts from the first session's local day through today, inclusive; 0 when
            // there are none.
            out.put("totalDays", first == 0 ? 0L : today - firstDay + 1);
            return out;
        }
    }

    /** Add the overlap of [from, to) into day buckets starting at startDay; clipped to the array. */
    private static void spread(long[] buckets, long startDay, long dayMs, long off, long from, long to) {
        if (to <= from) return;
        // Each pass advances t to the next local midnight or to `to`, so part is always positive
        // and the loop ends. A session from 23:30 to 00:30 local adds 30 min to each of two
        // buckets.
        for (long t = from; t < to; ) {
            long day = Math.floorDiv(t + off, dayMs);
            long dayEnd = (day + 1) * dayMs - off;
            long part = Math.min(to, dayEnd) - t;
            int i = (int) (day - startDay);
            // Parts before startDay or after today fall outside the array and are dropped rather
            // than clamped.
            if (i >= 0 && i < buckets.length) buckets[i] += part;
            t += part;
        }
    }

    // ------------------------------------------------------------------- goals

    /** goal name → {completions, distinct players}, for every goal with at least one completion. */
    public Map<String, long[]> goalCounts() throws SQLException {
        Map<String, long[]> out = new LinkedHashMap<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT goal_name, COUNT(*), COUNT(DISTINCT user_uuid) FROM completed_goals GROUP BY goal_name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.put(rs.getString(1), new long[]{rs.getLong(2), rs.getLong(3)});
        }
        return out;
    }

    public List<Map<String, Object>> goalCompletions(String goal) throws SQLException {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT user_uuid, nickname, completed_at FROM completed_goals "
                     + "WHERE goal_name = ? ORDER BY id DESC LIMIT 1000")) {
            ps.setString(1, goal);
            List<Map<String, Object>> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    out.add(Map.of("uuid", rs.getString(1), "nickname", rs.getString(2), "at", str(rs, 3)));
            }
            return out;
        }
    }

    // ----------------------------------------------------------------- rewards

    /** rewardId → {received, players, currently-to-claim}, across both reward tables. */
    public Map<Integer, long[]> rewardCounts() throws SQLException {
        // A TreeMap, so rewards come out ordered by id.
        Map<Integer, long[]> out = new TreeMap<>();
        try (Connection c = db.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT main_instance_ID, COUNT(*), COUNT(DISTINCT user_uuid) FROM received_rewards GROUP BY main_instance_ID");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // computeIfAbsent lets a reward that is only pending still get an entry; its
                    // received and player counts stay 0.
                    long[] a = out.computeIfAbsent(rs.getInt(1), k -> new long[3]);
                    a[0] = rs.getLong(2);
                    a[1] = rs.getLong(3);
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT main_instance_ID, COUNT(*) FROM rewards_to_be_claimed WHERE expired = 0 GROUP BY main_instance_ID");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.computeIfAbsent(rs.getInt(1), k -> new long[3])[2] = rs.getLong(2);
            }
        }
        return out;
    }

    public List<Map<String, Object>> rewardReceivers(int rewardId) throws SQLException {
        try (Connection c = db.getConnection()) {
            return list(c,
                    "SELECT user_uuid, nickname, required_joins, received_at FROM received_rewards "
                    + "WHERE main_instance_ID = ? ORDER BY id DESC LIMIT 1000", rewardId,
                    rs -> Map.of("uuid", rs.getString(1), "nickname", rs.getString(2),
                            "joins", rs.getInt(3), "at", str(rs, 4)));
        }
    }

    public List<Map<String, Object>> rewardPending(int rewardId) throws SQLException {
        try (Connection c = db.getConnection()) {
            return list(c,
                    "SELECT user_uuid, nickname, required_joins, created_at FROM rewards_to_be_claimed "
                    + "WHERE main_instance_ID = ? AND expired = 0 ORDER BY id DESC LIMIT 1000", rewardId,
                    rs -> Map.of("uuid", rs.getString(1), "nickname", rs.getString(2),
                            "joins", rs.getInt(3), "at", str(rs, 4)));
        }
    }

    /** Unexpired rewards awaiting a claim, newest first. */
    public List<Map<String, Object>> pendingRewards() throws SQLException {
        try (Connection c = db.getConnection()) {
            return list(c,
                    "SELECT nickname, main_instance_ID, required_joins, created_at, user_uuid "
                    + "FROM rewards_to_be_claimed WHERE expired = 0 ORDER BY id DESC LIMIT 500", null,
                    rs -> Map.of("nickname", rs.getString(1), "rewardId", rs.getInt(2),
                            "joins", rs.getInt(3), "at", str(rs, 4), "uuid", rs.getString(5)));
        }
    }

    // ---------------------------------------------------------------- helpers

    private interface RowMapper {
        Map<String, Object> map(ResultSet rs) throws SQLException;
    }

    /** String column with SQL NULL mapped to an empty string. */
    private static String str(ResultSet rs, int i) throws SQLException {
        String s = rs.getString(i);
        return s == null ? "" : s;
    }

    /** Runs a single-result-set query into a list; {@code param} may be null, a String, or an Integer. */
    private List<Map<String, Object>> list(Connection c, String sql, Object param, RowMapper mapper) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // An Integer is bound as an int; any other non-null value is bound as its string form.
            // A null param binds nothing, so the SQL must then have no placeholder.
            if (param instanceof Integer id) ps.setInt(1, id);
            else if (param != null) ps.setString(1, String.valueOf(param));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(mapper.map(rs));
            }
        }
        return out;
    }

    /** uuid + session bounds: {session, start, end} rows within the oldest loaded session onward. */
    private List<Map<String, Object>> intervals(Connection c, String sql, String uuid, long oldest) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid);
            // The first placeholder is the uuid and the second is the oldest session login, in
            // that order in both SQL strings.
            ps.setLong(2, oldest);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    out.add(Map.of("session", rs.getLong(1), "start", rs.getLong(2), "end", rs.getLong(3)));
            }
        }
        return out;
    }
}
