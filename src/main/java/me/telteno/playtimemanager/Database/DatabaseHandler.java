/*
 * Singleton that turns the config's database settings into a JDBC URL and connection properties,
 * creates the schema, and opens a fresh connection on each call. load must run before
 * getConnection, query or update, because it sets url and properties. The DAOs hold this handler
 * and reach the database through query, update and prepare, each opening and closing its own
 * connection.
 */
package me.telteno.playtimemanager.Database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import me.telteno.playtimemanager.Configuration;
import me.telteno.playtimemanager.Database.DAOs.JournalDAO;
import me.telteno.playtimemanager.Database.DAOs.PlayerDAO;
import me.telteno.playtimemanager.PlayTimeManager;

/** Reads the database settings, hands out connections and creates the tables. */
public class DatabaseHandler {

    /** Turns the current row of a result into a value. */
    public interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private static DatabaseHandler instance;

    /**
     * Each DAO only stores this handler; it reaches the database when its own methods run.
     */
    private final JournalDAO journalDAO = new JournalDAO(this);
    private final PlayerDAO playerDAO = new PlayerDAO(this);
    private Database.DBTYPES type;
    private String url;
    private Properties properties;

    private DatabaseHandler() {
    }

    /**
     * synchronized so that two threads calling at the same time for the first time get one
     * instance.
     */
    public static synchronized DatabaseHandler getInstance() {
        if (instance == null) {
            instance = new DatabaseHandler();
        }
        return instance;
    }

    /** Reads the database settings and creates the tables that are missing. */
    public void load() {
        Configuration config = Configuration.getInstance();
        // valueOf throws IllegalArgumentException for an unknown type such as "h2". Locale.ROOT
        // keeps the upper-casing independent of the server locale.
        type = Database.DBTYPES.valueOf(config.getString("database.type", "sqlite").toUpperCase(Locale.ROOT));
        properties = new Properties();
        if (type == Database.DBTYPES.SQLITE) {
            url = "jdbc:sqlite:" + new File(PlayTimeManager.getInstance().getDataFolder(), "play_time.db").getPath();
            // WAL lets readers run while the journal writer commits; the timeout waits out a held lock.
            properties.setProperty("journal_mode", "WAL");
            properties.setProperty("busy_timeout", "10000");
        } else {
            int port = config.getInt("database.port", 0);
            url = "jdbc:" + (type == Database.DBTYPES.MYSQL ? "mariadb" : "postgresql") + "://"
                    + config.getString("database.host", "localhost") + ":"
                    + (port == 0 ? type.defaultPort : port) + "/"
                    + config.getString("database.name", "playtime");
            properties.setProperty("user", config.getString("database.user", ""));
            properties.setProperty("password", config.getString("database.password", ""));
        }

        // An exhaustive switch over the enum, so adding an engine without a case fails to compile.
        String id = switch (type) {
            case SQLITE -> "INTEGER PRIMARY KEY AUTOINCREMENT";
            case MYSQL -> "INT AUTO_INCREMENT PRIMARY KEY";
            case POSTGRESQL -> "SERIAL PRIMARY KEY";
        };
        // Local date and time; SQLite keeps it as 'yyyy-MM-dd HH:mm:ss' text.
        String time = switch (type) {
            case SQLITE -> "TEXT";
            case MYSQL -> "DATETIME";
            case POSTGRESQL -> "TIMESTAMP";
        };
        List<String> ddl = new ArrayList<>(List.of(
                "CREATE TABLE IF NOT EXISTS play_time (uuid VARCHAR(36) PRIMARY KEY, nickname VARCHAR(36), "
                        + "playtime BIGINT DEFAULT 0, artificial_playtime BIGINT DEFAULT 0, "
                        + "afk_playtime BIGINT DEFAULT 0, last_seen BIGINT, first_join BIGINT, "
                        + "relative_join_streak INT DEFAULT 0, absolute_join_streak INT DEFAULT 0, "
                        + "hidden_from_leaderboard INT DEFAULT 0)",
                "CREATE TABLE IF NOT EXISTS completed_goals (id " + id + ", goal_name VARCHAR(255), "
                        + "user_uuid VARCHAR(36), nickname VARCHAR(36), completed_at " + time
                        + ", received INT DEFAULT 0, received_at " + time + ")",
                "CREATE TABLE IF NOT EXISTS received_rewards (id " + id + ", main_instance_ID INT, "
                        + "user_uuid VARCHAR(36), nickname VARCHAR(36), required_joins INT, received_at " + time + ")",
                "CREATE TABLE IF NOT EXISTS rewards_to_be_claimed (id " + id + ", main_instance_ID INT, "
                        + "user_uuid VARCHAR(36), nickname VARCHAR(36), required_joins INT, created_at " + time
                        + ", expired INT DEFAULT 0)"));
        // The journal tables are added after the others so that they are created in the same pass.
        ddl.addAll(JournalTables.createStatements(type));
        try {
            // Loading the driver class registers it with DriverManager before the first
            // connection.
            Class.forName(type.driver);
            try (Connection c = getConnection(); Statement s = c.createStatement()) {
                for (String statement : ddl) {
                    // Every statement uses IF NOT EXISTS, so load can run at each start. Existing
                    // tables are not altered, so a column added to this DDL does not reach an
                    // existing table.
                    s.executeUpdate(statement);
                }
            }
        } catch (ClassNotFoundException | SQLException e) {
            throw new IllegalStateException("Could not set up the " + type + " database", e);
        }
    }

    /** A new connection; the caller closes it. */
    public Connection getConnection() throws SQLException {
        // There is no pooling: each call opens a new connection, and the SQLite properties are
        // passed each time.
        return DriverManager.getConnection(url, properties);
    }

    public Database.DBTYPES getDatabaseType() {
        return type;
    }

    public JournalDAO getJournalDAO() {
        return journalDAO;
    }

    public PlayerDAO getPlayerDAO() {
        return playerDAO;
    }

    /** Prepares the statement with the parameters bound in order. */
    public static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are numbered from 1. setObject leaves the SQL type to the driver
            // from the Java type, such as Long or String.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Runs a query and maps every row. */
    public <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        List<T> rows = new ArrayList<>();
        try (Connection c = getConnection();
             PreparedStatement ps = prepare(c, sql, params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // The mapper sees the current row only; a null it returns is kept in the list.
                rows.add(mapper.map(rs));
            }
        }
        return rows;
    }

    /** Runs an update and returns the number of rows it matched. */
    public int update(String sql, Object... params) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params)) {
            // Callers test for 0 to learn that no row matched, as PlayerDAO.saveNickname does
            // before inserting.
            return ps.executeUpdate();
        }
    }
}
