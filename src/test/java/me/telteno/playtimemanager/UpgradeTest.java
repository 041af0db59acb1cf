/*
 * Simulates an install from before 4.0.0. A data folder with a minimal config and an old play_time
 * table is laid down before the plugin is enabled. The test then checks that enabling adds the
 * journal tables and keeps the row and the old settings. It also checks that config.yml is rebuilt
 * on the bundled file with its comments.
 */
package me.telteno.playtimemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class UpgradeTest {

    @Test
    void anInstallFromBefore400GainsTheJournalAndKeepsItsSettings() throws Exception {
        // prepare() only makes the data folder, so the handwritten config below is used as it is,
        // without create()'s rewrites.
        TestServer t = TestServer.prepare(Files.createTempDirectory("ptm").toFile());
        t.write("config.yml", "prefix: '&a[Old] '\nmonth-value-in-days: 31\ndatabase:\n  type: sqlite\n");
        String db = "jdbc:sqlite:" + new File(t.data, "play_time.db");
        try (Connection c = DriverManager.getConnection(db)) {
            // The old schema has no journal tables; 72000 ticks is one hour of playtime.
            c.createStatement().executeUpdate("CREATE TABLE play_time (uuid VARCHAR(36) PRIMARY KEY, nickname VARCHAR(36), "
                    + "playtime BIGINT, artificial_playtime BIGINT, afk_playtime BIGINT, last_seen BIGINT, first_join BIGINT, "
                    + "relative_join_streak INT, absolute_join_streak INT, hidden_from_leaderboard INT)");
            c.createStatement().executeUpdate("INSERT INTO play_time VALUES ('u1', 'Old', 72000, 0, 0, 1, 1, 0, 0, 0)");
        }
        t.enable();
        t.await("Upgrading the data of a version before 4.0.0");
        t.run("ptjournal");
        // The old prefix must still be in use: the brackets are escaped, and .* skips whatever
        // comes between the prefix and the usage text.
        t.await("\\[Old\\] .*Usage: /ptjournal");
        t.close();

        List<String> tables = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(db);
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (rs.next()) tables.add(rs.getString(1));
            ResultSet old = c.createStatement().executeQuery("SELECT playtime FROM play_time WHERE nickname = 'Old'");
            assertEquals(72000, old.getLong(1));
        }
        assertTrue(tables.containsAll(List.of("playtime_journal", "afk_journal", "vanish_journal")), tables.toString());
        String text = Files.readString(new File(t.data, "config.yml").toPath());
        Map<String, Object> config = new Yaml().load(text);
        assertEquals("&a[Old] ", config.get("prefix"));
        // SnakeYAML loads 31 as an Integer and 4.0 as a Double, so the expected values carry those
        // types.
        assertEquals(31, config.get("month-value-in-days"));
        assertEquals(4.0, config.get("config-version"));
        // No port edit was made, so the bundled default 8765 is expected under web.
        assertEquals(8765, ((Map<?, ?>) config.get("web")).get("port"));
        // The upgraded file keeps the bundled comments, which a plain SnakeYAML dump of the map
        // would not.
        assertTrue(text.contains("# 0 means the type's default port"), "the bundled comments stay");
    }
}
