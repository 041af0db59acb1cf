/*
 * Checks the rolling-window and leaderboard placeholders through the test server's papi command.
 * Values are computed in the background: a request first answers "Loading...", and papi polls
 * until the text no longer contains it.
 */
package me.telteno.playtimemanager;

import static me.telteno.playtimemanager.JournalCommandTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

class PlaceholderTest {

    /** The text with its placeholders replaced for the player, once nothing in it is loading any more. */
    static String papi(TestServer t, String player, String text) throws InterruptedException {
        // Up to 100 tries, 100 ms apart, allow about ten seconds before the test fails.
        for (int i = 0; i < 100; i++) {
            t.run("papi " + player + " " + text);
            String line = t.await("(.*)\n");
            if (!line.contains("Loading...")) return line;
            Thread.sleep(100);
        }
        // fail always throws; the return only satisfies the compiler.
        return fail("Still loading: " + text);
    }

    @Test
    void rollingWindowsAndLeaderboards() throws Exception {
        // The extra arguments pair each cache setting with a one-second value, so the hidden flag
        // set below reaches the leaderboard within the polling loop's five seconds.
        try (TestServer t = TestServer.start("sqlite", "journal-cache-seconds: 10", "journal-cache-seconds: 1",
                "journal-top-cache-seconds: 30", "journal-top-cache-seconds: 1")) {
            t.run("join Alice");
            t.run("join Bob");
            long now = System.currentTimeMillis();
            // Alice played from 40 to 10 minutes ago (2,400,000 − 600,000 ms = 30m), and Bob from
            // 30 to 20 minutes ago (10m). Alice's still-open session can add a few seconds, hence
            // the optional seconds in the pattern.
            t.sql("INSERT INTO playtime_journal (uuid, login, logout) VALUES ('" + uuid("Alice") + "', "
                    + (now - 2_400_000) + ", " + (now - 600_000) + "), ('" + uuid("Bob") + "', "
                    + (now - 1_800_000) + ", " + (now - 1_200_000) + ")");
            t.run("papi Alice %ptm_playtime_last1d%");
            assertEquals("Loading...", t.await("(.*)\n"));
            assertTrue(papi(t, "Alice", "%ptm_playtime_last1d%").matches("30m( \\d+s)?"));
            // The _m suffix gives whole minutes; the player name matches regardless of case
            // ("bob"), and an unknown name yields a not-found message.
            assertEquals("30 10 not found", papi(t, "Alice", "%ptm_playtime_last1d_m% %ptm_playtime_last1d_m_bob% "
                    + "%ptm_playtime_last1d_Nobody%").replace("Player not found in db", "not found"));
            // Alice ranks first with 30m and Bob second with 10m. Positions 0 and 3 give the error
            // text, while an unknown key, a zero-length window and another plugin's placeholder
            // stay as typed.
            assertEquals("Alice Bob 10 wrong wrong %ptm_foo% %ptm_playtime_last0d% %other_x%", papi(t, "Bob",
                    "%ptm_nickname_top_last1d_1% %ptm_nickname_top_last1d_2% %ptm_playtime_top_last1d_m_2% "
                            + "%ptm_nickname_top_last1d_0% %ptm_nickname_top_last1d_3% %ptm_foo% %ptm_playtime_last0d% %other_x%")
                    .replace("wrong top position?", "wrong"));

            // Once Alice is hidden, Bob moves up to first and position 2 becomes empty.
            t.sql("UPDATE play_time SET hidden_from_leaderboard = 1 WHERE nickname = 'Alice'");
            for (int i = 0; i < 50 && !papi(t, "Bob", "%ptm_nickname_top_last1d_1%").equals("Bob"); i++) {
                Thread.sleep(100);
            }
            assertEquals("Bob wrong", papi(t, "Bob", "%ptm_nickname_top_last1d_1% %ptm_nickname_top_last1d_2%")
                    .replace("wrong top position?", "wrong"));
        }
    }
}
