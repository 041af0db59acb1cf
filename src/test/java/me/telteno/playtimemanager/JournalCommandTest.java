/*
 * Drives the ptjournal command and the journal hooks on a test server, then checks the chat output
 * and the journal tables. Rows are inserted directly with SQL at fixed local times, so each
 * expected duration can be worked out from the inserted timestamps. uuid builds Bukkit's
 * name-based offline-player UUID, which ties the inserted rows to the players who joined.
 */
package me.telteno.playtimemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.Journal.JournalManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class JournalCommandTest {

    static final String DAY = "2025-01-06";

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static long at(String dateTime) {
        // Uses the system zone, so a row inserted at 10:00 is reported as 10:00 by a report made
        // in the same zone.
        return LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Runs once for each database kind TestServer offers.
     */
    @ParameterizedTest
    @MethodSource("me.telteno.playtimemanager.TestServer#databases")
    void reportsWhatWasPlayed(String database) throws Exception {
        String today = LocalDate.now().toString();
        try (TestServer t = TestServer.start(database)) {
            t.run("join Alice");
            t.run("join Bob");
            // Sleeping 1.2 s gives Alice at least one whole second online. The back-reference \1
            // below then requires the visible time to equal the online time, with 0s vanished.
            Thread.sleep(1200);
            t.run("quit Alice");
            t.run("ptjournal alice " + today + " " + today);
            t.await("Journal of Alice from " + today + " 00:00");
            t.await("- Sessions: 1\n- Online: ([1-9])s \\(visible: \\1s, vanished: 0s\\)");

            String a = "'" + uuid("Alice") + "'";
            // Worked numbers: 10:00–11:30 gives 90 minutes, and 23:30–00:30 contributes only its
            // 30 minutes before midnight, so Online is 2h. Vanish 10:30–11:00 makes visible 1h
            // 30m. AFK 10:15–10:45 is 30m, split at 10:30 into 15m visible and 15m vanished. The
            // 'late' goal falls on the next day and must not appear.
            t.sql("INSERT INTO playtime_journal (uuid, login, logout) VALUES (" + a + ", " + at(DAY + "T10:00")
                            + ", " + at(DAY + "T11:30") + "), (" + a + ", " + at(DAY + "T23:30") + ", "
                            + at("2025-01-07T00:30") + ")",
                    "INSERT INTO afk_journal (uuid, session_login, afk_start, afk_end) VALUES (" + a + ", "
                            + at(DAY + "T10:00") + ", " + at(DAY + "T10:15") + ", " + at(DAY + "T10:45") + ")",
                    "INSERT INTO vanish_journal (uuid, session_login, vanish_start, vanish_end) VALUES (" + a + ", "
                            + at(DAY + "T10:00") + ", " + at(DAY + "T10:30") + ", " + at(DAY + "T11:00") + ")",
                    "INSERT INTO received_rewards (main_instance_ID, user_uuid, nickname, required_joins, received_at)"
                            + " VALUES (3, " + a + ", 'Alice', 10, '" + DAY + " 11:00:00')",
                    "INSERT INTO completed_goals (goal_name, user_uuid, nickname, completed_at, received) VALUES "
                            + "('late', " + a + ", 'Alice', '2025-01-07 00:00:00', 1)");
            // Thirteen goals, at 10:10 through 10:22, are enough to push the report onto a second
            // page.
            for (int i = 0; i < 13; i++) {
                t.sql("INSERT INTO completed_goals (goal_name, user_uuid, nickname, completed_at, received) VALUES "
                        + "('goal" + i + "', " + a + ", 'Alice', '" + DAY + " 10:" + (10 + i) + ":00', 1)");
            }
            t.run("ptjournal Alice " + DAY + " " + DAY);
            t.await("- Sessions: 2\n- Online: 2h \\(visible: 1h 30m, vanished: 30m\\)\n"
                    + "- AFK: 30m \\(visible: 15m, vanished: 15m\\)\n- Goals completed: 13\n    \\* goal0 " + DAY + " 10:10");
            t.await("Page 1/2 \\[>>\\] \\(click: /ptjournal Alice " + DAY + " " + DAY + " p2\\)");
            t.run("ptjournal Alice " + DAY + " " + DAY + " p2");
            t.await("Page 2/2");
            // The reward row (id 3, 10 joins) is listed on page 2, after the goals.
            t.await("- Join streak rewards received: 1\n    \\* Reward #3 \\(10 joins\\) " + DAY + " 11:00");
            assertFalse(t.output().contains("late"));
        }
    }

    @Test
    void refusesBadRequestsAndCompletesNames() throws Exception {
        String today = LocalDate.now().toString();
        try (TestServer t = TestServer.start("sqlite")) {
            t.run("join Alice");
            t.run("join Bob");
            t.run("ptjournal Alice 2025-13-01 " + today);
            t.await("Usage: /ptjournal <player>");
            t.run("ptjournal Alice " + today + " 10:00 " + today + " 09:00");
            t.await("The end of the period must be after its start");
            t.run("ptjournal Nobody " + today + " " + today);
            t.await("Player not found");
            t.run("as Bob ptjournal Alice " + today + " " + today);
            t.await("\\[to Bob\\] .*You don't have the permission");
            t.run("tab ptjournal ");
            // Tab completion offers the online players in either order, and the prefix "Al" keeps
            // only Alice.
            t.await("\\[Alice, Bob\\]|\\[Bob, Alice\\]");
            t.run("tab ptjournal Al");
            t.await("\\[Alice\\]");
        }
    }

    /** Each row's columns as numbers. */
    static List<long[]> rows(String sql, Object... params) throws Exception {
        return DatabaseHandler.getInstance().query(sql, rs -> {
            long[] row = new long[rs.getMetaData().getColumnCount()];
            // JDBC columns are numbered from 1; a SQL NULL reads as 0.
            for (int i = 0; i < row.length; i++) row[i] = rs.getLong(i + 1);
            return row;
        }, params);
    }

    /**
     * The 20 ms sleeps make every timestamp strictly later than the one before, which the strict
     * comparisons below rely on.
     */
    @Test
    void afkAndVanishHooksRecordIntervalsAndResetRestartsTheJournal() throws Exception {
        String a = uuid("Alice"), b = uuid("Bob");
        try (TestServer t = TestServer.start("sqlite")) {
            JournalManager journal = JournalManager.getInstance();
            t.run("join Alice");
            t.run("join Bob");
            // Bob's vanish stays open, so the reset below must carry it into his new session.
            journal.vanishStarted(b);
            journal.afkStarted(a);
            Thread.sleep(20);
            // Alice is already AFK here; the single-row assertion shows that this does not open a
            // second AFK interval.
            journal.afkStarted(a);
            journal.vanishStarted(a);
            Thread.sleep(20);
            journal.afkEnded(a);
            Thread.sleep(20);
            journal.vanishEnded(a);
            Thread.sleep(20);
            // Waits for the queued journal writes before the tables are read.
            journal.flush().get();
            List<long[]> alice = rows("SELECT j.login, x.session_login, x.afk_start, v.session_login, v.vanish_start,"
                    + " x.afk_end, v.vanish_end, j.logout FROM playtime_journal j JOIN afk_journal x ON x.uuid = j.uuid"
                    + " JOIN vanish_journal v ON v.uuid = j.uuid WHERE j.uuid = ?", a);
            // The three-table join yields exactly one row only if Alice has one row in each table.
            assertEquals(1, alice.size(), "one session, one AFK and one vanish interval");
            long[] r = alice.get(0);
            assertEquals(r[0], r[1]);
            assertEquals(r[0], r[3]);
            // The columns are login, afk session, afk start, vanish session, vanish start, afk
            // end, vanish end and logout. The open session already carries a logout after the
            // flush, later than the vanish end.
            assertTrue(r[0] <= r[2] && r[2] < r[4] && r[4] < r[5] && r[5] < r[6] && r[6] < r[7], "AFK, then vanish, in order");

            long before = System.currentTimeMillis();
            // Resetting one player restarts his open session at the reset time; his open vanish
            // restarts at the same instant, so all three values are equal.
            journal.reset(b).get();
            long[] bob = rows("SELECT j.login, v.session_login, v.vanish_start FROM playtime_journal j"
                    + " JOIN vanish_journal v ON v.uuid = j.uuid WHERE j.uuid = ?", b).get(0);
            assertTrue(bob[0] >= before, "Bob's open session goes on from the reset");
            assertEquals(bob[0], bob[1]);
            assertEquals(bob[0], bob[2]);
            assertEquals(1, rows("SELECT login FROM playtime_journal WHERE uuid = ?", b).size());
            // Alice's session keeps its original login, so a reset of one player touches no one
            // else.
            assertEquals(r[0], rows("SELECT login FROM playtime_journal WHERE uuid = ?", a).get(0)[0], "Alice's stays");
            assertEquals(1, rows("SELECT login FROM playtime_journal WHERE uuid = ?", a).size());

            // A null uuid resets every player: one new session each, both starting no earlier than
            // Bob's reset, and the AFK rows are gone.
            journal.reset(null).get();
            List<long[]> sessions = rows("SELECT login FROM playtime_journal");
            assertEquals(2, sessions.size(), "one new session each");
            assertTrue(sessions.get(0)[0] >= bob[0] && sessions.get(1)[0] >= bob[0]);
            assertEquals(0, rows("SELECT afk_start FROM afk_journal").size());
        }
    }
}
