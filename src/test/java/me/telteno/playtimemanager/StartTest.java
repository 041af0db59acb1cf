/*
 * Runs the plugin on the console test server with SQLite and checks two startup paths. In the
 * first, a normal start answers commands, journals the sessions of two joining players and closes
 * both at shutdown. In the second, the dashboard's port is already taken, and the rest of the
 * plugin must keep working.
 */
package me.telteno.playtimemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startsAnswersJournalsAJoinAndStopsCleanly() throws Exception {
        TestServer t = TestServer.start("sqlite");
        assertTrue(new File(t.data, "config.yml").isFile());
        t.run("ptjournal");
        // With no argument the command prints its usage line, and await only searches output
        // printed after the latest run().
        t.await("Usage: /ptjournal <player>");
        t.run("ptweb");
        // The bundled config leaves the dashboard off, so the command only reports that.
        t.await("The web dashboard is disabled");
        t.run("join Alice");
        // The pauses give each session about one second, or 20 ticks, which the query below
        // checks.
        Thread.sleep(1000);
        t.run("join Bob");
        t.run("quit Alice");
        Thread.sleep(1000);
        t.close();
        // output() only covers what followed the latest run(), quit Alice, so this checks the quit
        // and the shutdown, not the startup.
        assertFalse(t.output().contains("SEVERE"), t.output());
        // Bob was still online at the stop: his session counts in play_time once, as Alice's quit did.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(t.data, "play_time.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT p.nickname, p.playtime, p.last_seen,"
                     + " (j.logout - j.login) / 50 FROM play_time p JOIN playtime_journal j ON j.uuid = p.uuid")) {
            for (int players = 0; players < 2; players++) {
                assertTrue(rs.next(), "a journal session each");
                // (logout - login) / 50 turns the journal's milliseconds into ticks of 50 ms each;
                // a one-second session gives about 20, and 19 allows for timing.
                assertTrue(rs.getLong(4) >= 19, "the session is closed");
                // The ticks counted in play_time may differ from the journal's by at most 5.
                assertEquals(rs.getLong(4), rs.getLong(2), 5, rs.getString(1));
                assertTrue(rs.getLong(3) > 0, rs.getString(1) + " was seen");
            }
            // Exactly two rows: one journal session for each player.
            assertFalse(rs.next());
        }
    }

    @Test
    void aDashboardThatCannotStartLeavesThePluginRunning() throws Exception {
        // Holding a loopback port open makes the dashboard's bind fail. The edits switch the
        // dashboard on and point it at that port before create() could replace 8765 with the free
        // port.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             TestServer t = TestServer.start("sqlite", "enabled: false", "enabled: true",
                     "port: 8765", "port: " + taken.getLocalPort())) {
            t.await("Could not start the web dashboard");
            t.run("ptweb users");
            // After the failed start, the dashboard reports itself disabled while /ptjournal still
            // answers.
            t.await("The web dashboard is disabled");
            t.run("ptjournal");
            t.await("Usage: /ptjournal");
        }
    }
}
