/*
 * Upgrade step that creates the journal tables with statements chosen for the configured database
 * type, then updates the config file through Configuration.updateConfig(false).
 */
package me.telteno.playtimemanager.Updates;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import me.telteno.playtimemanager.Configuration;
import me.telteno.playtimemanager.Database.Database;
import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.Database.JournalTables;
import me.telteno.playtimemanager.PlayTimeManager;

/**
 * Performs the automatic upgrade:
 * - Creates the playtime journal tables
 * - Updates the config file.
 */
public class Version366to400Updater {

    private final PlayTimeManager plugin = PlayTimeManager.getInstance();

    /**
     * Performs all the necessary updates for the conversion.
     */
    public void performUpgrade() {
        // Tables first: if creation fails, an exception is thrown before the config is touched.
        createJournalTables();
        recreateConfigFile();
    }

    /**
     * Creates the journal tables.
     */
    private void createJournalTables() {
        Database.DBTYPES type = DatabaseHandler.getInstance().getDatabaseType();

        try (Connection conn = DatabaseHandler.getInstance().getConnection();
             Statement s = conn.createStatement()) {
            // The statements run in the order returned, on one Statement that try-with-resources
            // closes along with the connection.
            for (String statement : JournalTables.createStatements(type)) {
                s.executeUpdate(statement);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create the playtime journal tables", e);
            // Rethrown unchecked after logging, so the caller of performUpgrade sees the failure.
            throw new RuntimeException("Failed to create the playtime journal tables", e);
        }
    }

    /**
     * Updates the config file.
     */
    private void recreateConfigFile() {
        Configuration.getInstance().updateConfig(false);
    }
}
