package me.telteno.playtimemanager.Database;

import java.util.ArrayList;
import java.util.List;

/** DDL of the playtime, AFK and vanish journals; every statement may run again without effect. */
public class JournalTables {

    /** Table, its columns after uuid, and the start column that the indexes cover. */
    private static final String[][] TABLES = {
            {"playtime_journal", "login BIGINT NOT NULL, logout BIGINT NOT NULL", "login"},
            {"afk_journal", "session_login BIGINT NOT NULL, afk_start BIGINT NOT NULL, afk_end BIGINT NOT NULL",
                    "afk_start"},
            {"vanish_journal", "session_login BIGINT NOT NULL, vanish_start BIGINT NOT NULL, "
                    + "vanish_end BIGINT NOT NULL", "vanish_start"}};

    public static List<String> createStatements(Database.DBTYPES type) {
        List<String> statements = new ArrayList<>();
        for (String[] t : TABLES) {
            String create = "CREATE TABLE IF NOT EXISTS " + t[0] + " (uuid VARCHAR(36) NOT NULL, " + t[1];
            String byUuid = "idx_" + t[0] + "_uuid";
            String byStart = "idx_" + t[0] + "_start";
            // MySQL has no CREATE INDEX IF NOT EXISTS, so its indexes are declared with the table.
            if (type == Database.DBTYPES.MYSQL) {
                statements.add(create + ", INDEX " + byUuid + " (uuid, " + t[2] + "), INDEX " + byStart
                        + " (" + t[2] + "))");
            } else {
                statements.add(create + ")");
                statements.add("CREATE INDEX IF NOT EXISTS " + byUuid + " ON " + t[0] + " (uuid, " + t[2] + ")");
                statements.add("CREATE INDEX IF NOT EXISTS " + byStart + " ON " + t[0] + " (" + t[2] + ")");
            }
        }
        return statements;
    }
}
