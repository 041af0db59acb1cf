package me.telteno.playtimemanager;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.telteno.playtimemanager.Database.DatabaseHandler;
import stubs.server.ConsoleServer;

/** The plugin from the test classpath, run by the stand-in console server as a server owner runs it. */
final class TestServer implements AutoCloseable {

    /** sqlite, then the database servers named in PTM_TEST_DATABASES (localhost, database ptm_test, user ptm). */
    static List<String> databases() {
        List<String> types = new ArrayList<>(List.of("sqlite"));
        String env = System.getenv("PTM_TEST_DATABASES");
        if (env != null && !env.isBlank()) types.addAll(List.of(env.split(",")));
        return types;
    }

    final File root;
    final File data;
    final int webPort;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ConsoleServer server;
    private int mark;

    private TestServer(File root) {
        this.root = root;
        this.data = new File(root, "plugins/PlayTimeManager");
        this.webPort = freePort();
        this.server = new ConsoleServer(root, new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    /** A fresh install on the given database; edits rewrite lines of the bundled config.yml ("old", "new"). */
    static TestServer start(String database, String... edits) throws Exception {
        return create(database, edits).enable();
    }

    /** The same, not enabled yet. */
    static TestServer create(String database, String... edits) throws Exception {
        TestServer t = prepare(Files.createTempDirectory("ptm").toFile());
        String config = bundled("config.yml");
        for (int i = 0; i < edits.length; i += 2) config = config.replace(edits[i], edits[i + 1]);
        config = config.replace("type: sqlite", "type: " + database)
                .replace("user: root", "user: ptm").replace("password: \"\"", "password: ptm")
                .replace("name: playtime", "name: ptm_test").replace("port: 8765", "port: " + t.webPort);
        t.write("config.yml", config);
        if (!database.equals("sqlite")) dropTables(database);
        return t;
    }

    static TestServer prepare(File root) {
        TestServer t = new TestServer(root);
        t.data.mkdirs();
        return t;
    }

    TestServer enable() {
        server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
        return this;
    }

    void write(String file, String text) throws IOException {
        Files.writeString(new File(data, file).toPath(), text);
    }

    /** Runs a console line; await() then looks only at what was printed after it. */
    void run(String line) {
        synchronized (bytes) {
            mark = bytes.size();
        }
        server.dispatch(line);
    }

    /** Waits up to 10 s for the regex in the output since the last run() and returns its first group, or the match. */
    String await(String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
        for (int i = 0; i < 200; i++) {
            Matcher m = p.matcher(output());
            if (m.find()) return m.groupCount() > 0 ? m.group(1) : m.group();
            Thread.sleep(50);
        }
        return fail("No /" + regex + "/ in:\n" + output());
    }

    String output() {
        synchronized (bytes) {
            return bytes.toString(StandardCharsets.UTF_8).substring(mark);
        }
    }

    /** Runs SQL against the plugin's database. */
    void sql(String... statements) throws Exception {
        try (Connection c = DatabaseHandler.getInstance().getConnection(); Statement s = c.createStatement()) {
            for (String statement : statements) s.executeUpdate(statement);
        }
    }

    @Override
    public void close() {
        server.stop();
    }

    static String bundled(String resource) throws IOException {
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A database server test starts from empty tables. */
    private static void dropTables(String database) throws Exception {
        String url = database.equals("mysql") ? "jdbc:mariadb://localhost:3306/ptm_test"
                : "jdbc:postgresql://localhost:5432/ptm_test";
        try (Connection c = DriverManager.getConnection(url, "ptm", "ptm"); Statement s = c.createStatement()) {
            for (String table : List.of("play_time", "completed_goals", "received_rewards", "rewards_to_be_claimed",
                    "playtime_journal", "afk_journal", "vanish_journal")) {
                s.executeUpdate("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
