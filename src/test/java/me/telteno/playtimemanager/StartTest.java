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
        t.await("Usage: /ptjournal <player>");
        t.run("ptweb");
        t.await("The web dashboard is disabled");
        t.run("join Alice");
        Thread.sleep(30);
        t.run("quit Alice");
        t.close();
        assertFalse(t.output().contains("SEVERE"), t.output());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(t.data, "play_time.db"));
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT COUNT(*), MIN(logout - login) FROM playtime_journal")) {
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.getLong(2) > 0, "the session is closed");
        }
    }

    @Test
    void aDashboardThatCannotStartLeavesThePluginRunning() throws Exception {
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             TestServer t = TestServer.start("sqlite", "enabled: false", "enabled: true",
                     "port: 8765", "port: " + taken.getLocalPort())) {
            t.await("Could not start the web dashboard");
            t.run("ptweb users");
            t.await("The web dashboard is disabled");
            t.run("ptjournal");
            t.await("Usage: /ptjournal");
        }
    }
}
