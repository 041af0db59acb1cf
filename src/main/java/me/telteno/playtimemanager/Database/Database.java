package me.telteno.playtimemanager.Database;

/** The supported database engines. */
public class Database {

    public enum DBTYPES {
        SQLITE("org.sqlite.JDBC", 0),
        MYSQL("org.mariadb.jdbc.Driver", 3306),
        POSTGRESQL("org.postgresql.Driver", 5432);

        /** Loaded by name: DriverManager does not see drivers inside the plugin jar on its own. */
        final String driver;
        final int defaultPort;

        DBTYPES(String driver, int defaultPort) {
            this.driver = driver;
            this.defaultPort = defaultPort;
        }
    }
}
