package me.telteno.playtimemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/** One dashboard with its rows and a sign-in for every test; the test that signs out runs last. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebTest {

    /**
     * Journal times are in milliseconds, so these units are too, unlike the tick counts in
     * play_time.
     */
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    /**
     * The client keeps no cookies of its own; send() copies the session cookie into each request.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    /** A whole minute, so that tz makes it noon to the millisecond. */
    private final long now = System.currentTimeMillis() / 60_000 * 60_000;
    /** The zone offset in minutes that makes it noon, far from the day's ends. */
    private final int tz = (int) (720 - now % DAY / 60_000);
    private final String alice = JournalCommandTest.uuid("Alice"), bob = JournalCommandTest.uuid("Bob"),
            nina = JournalCommandTest.uuid("Nina");
    private TestServer t;
    private String base;
    /**
     * Stays empty until the sign-in, so earlier requests go out without a Cookie header.
     */
    private String cookie = "";
    /**
     * Wall-clock readings just before and just after Nina's console join, which must bracket her
     * "since".
     */
    private long ninaJoinedFrom, ninaJoinedTo;

    /**
     * Every request names the dashboard's own address as Origin; a null body sends no body.
     */
    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Origin", base)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (!cookie.isEmpty()) request.header("Cookie", cookie);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Any status other than 200 fails the test with the path and the body, and the body must be a
     * JSON object.
     */
    private JsonObject get(String path) throws Exception {
        HttpResponse<String> response = send("GET", path, null);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Returns the first element whose field equals the value as a string; a missing row fails with
     * the whole list.
     */
    private static JsonObject find(JsonArray list, String key, String value) {
        for (var e : list) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        throw new AssertionError(value + " not in " + list);
    }

    /**
     * Keeps the array's order, so comparing the result also checks the server's sorting. Numbers
     * come back as decimal text, e.g. "72000".
     */
    private static List<String> all(JsonArray list, String key) {
        List<String> out = new ArrayList<>();
        for (var e : list) out.add(e.getAsJsonObject().get(key).getAsString());
        return out;
    }

    @BeforeAll
    void startWithRowsAndSignIn() throws Exception {
        // create() is used instead of start() so that goals.yml and rewards.yml exist before the
        // plugin enables. The edit switches the dashboard on. Every test shares these rows and
        // this sign-in.
        t = TestServer.create("sqlite", "enabled: false", "enabled: true");
        // daily is checked by a cron expression and needs one hour; weekly uses a plain 10m
        // interval and has no time requirement.
        t.write("goals.yml", "goals:\n  daily:\n    check-every: '0 */5 * * * ?'\n    requirements:\n      time: 1h\n"
                + "  weekly:\n    repeatable: true\n    check-every: 10m\n");
        // Reward 1 needs exactly 10 joins, reward 2 a range of 5 to 9.
        t.write("rewards.yml", "rewards:\n  1:\n    required-joins: 10\n  2:\n    required-joins: 5-9\n");
        t.enable();
        String a = "'" + alice + "'", b = "'" + bob + "'";
        // Goal '100% + done' and reward 9 exist only in the database, next to configured ones.
        // Playtime is in ticks; first_join and the journals are in milliseconds. Bob and Dan first
        // joined within the last 30 days, Alice and Nina 99 days ago.
        t.sql("INSERT INTO completed_goals (goal_name, user_uuid, nickname, completed_at) VALUES "
                        + "('daily', " + a + ", 'A', '2025-01-01 10:00:00'), ('daily', " + b + ", 'B', '2025-01-01 11:00:00'), "
                        + "('100% + done', " + a + ", 'A', '2025-01-01 12:00:00')",
                "INSERT INTO received_rewards (main_instance_ID, user_uuid, nickname, required_joins, received_at) "
                        + "VALUES (1, " + a + ", 'A', 10, '2025-01-01 10:00:00'), (1, " + a + ", 'A', 10, '2025-01-02 10:00:00')",
                "INSERT INTO rewards_to_be_claimed (main_instance_ID, user_uuid, nickname, required_joins, created_at, "
                        + "expired) VALUES (2, " + b + ", 'B', 6, '2025-01-01 10:00:00', 0), "
                        + "(2, " + a + ", 'A', 5, '2025-01-01 10:00:00', 1), (9, " + a + ", 'A', 3, '2025-01-01 10:00:00', 0)",
                "INSERT INTO play_time (uuid, nickname, playtime, artificial_playtime, afk_playtime, first_join) VALUES ("
                        + a + ", 'Alice', 72000, 0, 1200, " + (now - 99 * DAY) + "), (" + b + ", 'Bob', 144000, 20, 0, "
                        + (now - DAY) + "), ('" + nina + "', 'Nina', 0, 0, 0, " + (now - 99 * DAY) + "), "
                        + "('dan', 'Dan_X', 500, 0, 0, " + (now - 2 * DAY) + ")",
                // Alice: now-3h to now-2h with 10 min AFK, now-12.5h for an hour with vanish, and 40 days ago.
                // Dan comes in as Alice leaves.
                "INSERT INTO playtime_journal (uuid, login, logout) VALUES (" + a + ", " + (now - 3 * HOUR) + ", "
                        + (now - 2 * HOUR) + "), (" + a + ", " + (now - 25 * HOUR / 2) + ", " + (now - 23 * HOUR / 2) + "), ("
                        + a + ", " + (now - 40 * DAY) + ", " + (now - 40 * DAY + HOUR) + "), (" + b + ", "
                        + (now - 5 * HOUR / 2) + ", " + (now - 60_000) + "), ('dan', " + (now - 2 * HOUR) + ", "
                        + (now - HOUR / 2) + ")",
                "INSERT INTO afk_journal (uuid, session_login, afk_start, afk_end) VALUES (" + a + ", "
                        + (now - 3 * HOUR) + ", " + (now - 170 * 60_000) + ", " + (now - 160 * 60_000) + ")",
                "INSERT INTO vanish_journal (uuid, session_login, vanish_start, vanish_end) VALUES (" + a + ", "
                        + (now - 25 * HOUR / 2) + ", " + (now - 25 * HOUR / 2) + ", " + (now - 12 * HOUR) + ")");
        // Eight fillers with playtime from 1000 to 8000 ticks and first joins 100 to 107 days ago.
        // They are older than everyone else, and Filler7 is both the oldest and the filler with
        // the most playtime.
        for (int i = 0; i < 8; i++) {
            t.sql("INSERT INTO play_time (uuid, nickname, playtime, first_join) VALUES ('f" + i + "', 'Filler" + i
                    + "', " + (i + 1) * 1000 + ", " + (now - (100 + i) * DAY) + ")");
        }
        ninaJoinedFrom = System.currentTimeMillis();
        // Nina's real join opens a session without a logout, so she is the only player online.
        t.run("join Nina");
        ninaJoinedTo = System.currentTimeMillis();
        t.run("ptweb adduser admin secretpass1");
        // Waiting for the confirmation makes sure the account exists before the HTTP sign-in.
        t.await("Account created");
        base = "http://127.0.0.1:" + t.webPort;
        HttpResponse<String> login = send("POST", "/api/auth/login", "{\"username\":\"admin\",\"password\":\"secretpass1\"}");
        // Only the name=value pair before the first ';' is kept and sent back as Cookie.
        cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @AfterAll
    void stop() {
        t.close();
    }

    @Test
    void overviewSumsThePlayersAndTheJournalOfTheLast30Days() throws Exception {
        JsonObject o = get("/api/overview");
        // 12 players: four named ones plus eight fillers. Total playtime is 72000 + 144000 + 0 +
        // 500 + 36000 for the fillers = 252500, so Bob's 20 artificial ticks are reported
        // separately, not added in.
        assertEquals("12 252500 1200 20", o.get("players") + " " + o.get("totalPlaytime") + " " + o.get("totalAfk")
                + " " + o.get("totalArtificial"));
        List<String> top = all(o.getAsJsonArray("top"), "nickname");
        // Sorted by playtime and capped at ten: Bob 144000, Alice 72000, then Filler7 8000 down to
        // Filler0 1000. Dan and Nina are left out.
        assertEquals(List.of("Bob", "Alice", "Filler7"), top.subList(0, 3));
        assertEquals(10, top.size());
        assertEquals("Filler0", top.get(9));
        // Four closed sessions in the window: Nina's open one and Alice's of 40 days ago are left out. Two at
        // once at most: Alice leaves as Dan comes.
        JsonObject j = o.getAsJsonObject("journal");
        // Closed sessions: Alice 1 h + 1 h and Dan 1.5 h, together 7/2 h. Bob's is 2.5 h less a
        // minute, the longest, and starts at now - 2.5 h.
        long bobMs = 5 * HOUR / 2 - 60_000, totalMs = 7 * HOUR / 2 + bobMs;
        // afkMs is Alice's ten minutes. Three players were active (Alice, Bob, Dan), and two are
        // new (Bob, Dan). The peak of two is first reached when Bob joins at now - 2.5 h while
        // Alice is online.
        List<Long> expected = List.of(4L, totalMs, totalMs / 4, bobMs, now - 5 * HOUR / 2, 600_000L, 3L, 2L, 2L,
                now - 5 * HOUR / 2);
        List<Long> actual = new ArrayList<>();
        for (String key : new String[]{"sessions", "totalMs", "avgMs", "longestMs", "longestAt", "afkMs",
                "activePlayers", "newPlayers", "peakPlayers", "peakAt"}) {
            actual.add(j.get(key).getAsLong());
        }
        assertEquals(expected, actual);
        assertEquals("Bob", j.get("longestBy").getAsString());
    }

    @Test
    void playersAreSearchedSortedAndPagedAndOnlineOrSeenToday() throws Exception {
        // Only Dan_X matches 'N_': the underscore is matched literally and case is ignored, so
        // Nina is not found.
        JsonObject found = get("/api/players?search=N_");
        assertEquals(1, found.get("total").getAsInt());
        assertEquals(List.of("Dan_X"), all(found.getAsJsonArray("rows"), "nickname"));
        // Ascending first join puts Filler7, 6 and 5 on page 0, so page 1 of size 3 shows Filler4,
        // 3 and 2. Pages count from zero, and total counts all 12 players.
        JsonObject page = get("/api/players?sort=firstJoin&dir=asc&page=1&size=3");
        assertEquals(12, page.get("total").getAsInt());
        assertEquals(List.of("Filler4", "Filler3", "Filler2"), all(page.getAsJsonArray("rows"), "nickname"));

        // At 1 a.m. here: Alice's last session, 2 h ago, was yesterday.
        JsonObject online = get("/api/players/online?tz=" + (tz - 660));
        // This local now shadows the field, hence the this.now below.
        JsonArray now = online.getAsJsonArray("now");
        assertEquals(List.of("Nina"), all(now, "nickname"));
        long since = now.get(0).getAsJsonObject().get("since").getAsLong();
        assertTrue(since >= ninaJoinedFrom && since <= ninaJoinedTo, "since " + since);
        JsonArray today = online.getAsJsonArray("today");
        assertEquals(List.of("Bob", "Dan_X"), all(today, "nickname"));
        assertEquals(List.of(String.valueOf(this.now - 60_000), String.valueOf(this.now - HOUR / 2)), all(today, "lastOnline"));
    }

    @Test
    void aPlayerShowsHisRowSessionsIntervalsGoalsRewardsAndDays() throws Exception {
        JsonObject p = get("/api/player/" + alice);
        // Alice's row: 72000 ticks played, 1200 of them AFK.
        assertEquals("Alice 72000 1200", p.get("nickname").getAsString() + " " + p.get("playtime") + " " + p.get("afk"));
        String s1 = String.valueOf(now - 3 * HOUR), s2 = String.valueOf(now - 25 * HOUR / 2);
        // Sessions are listed newest first, including the one from 40 days ago.
        assertEquals(List.of(s1, s2, String.valueOf(now - 40 * DAY)), all(p.getAsJsonArray("sessions"), "login"));
        // AFK and vanish intervals are keyed by the login of the session they fall in.
        assertEquals(List.of(s1), all(p.getAsJsonArray("afkIntervals"), "session"));
        assertEquals(List.of(s2), all(p.getAsJsonArray("vanishIntervals"), "session"));
        // Goals are listed by newest completion, 12:00 before 10:00, and unconfigured ones are
        // included.
        assertEquals(List.of("100% + done", "daily"), all(p.getAsJsonArray("goals"), "name"));
        assertEquals(List.of("1", "1"), all(p.getAsJsonArray("receivedRewards"), "rewardId"));
        JsonArray pending = p.getAsJsonArray("pendingRewards");
        // Only Alice's pending rows appear: reward 9, not expired, then her expired reward 2.
        // Bob's row is left out.
        assertEquals(List.of("9", "2"), all(pending, "rewardId"));
        assertEquals(List.of("false", "true"), all(pending, "expired"));
        // A well-formed unknown UUID gives 404, a malformed one 400.
        assertEquals(404, send("GET", "/api/player/" + JournalCommandTest.uuid("Nobody"), null).statusCode());
        assertEquals(400, send("GET", "/api/player/not-a-uuid", null).statusCode());

        // At noon here: the session of now-12.5h spans midnight, half of it on each day.
        JsonObject daily = get("/api/player/" + alice + "/daily?days=3&tz=" + tz);
        JsonArray days = daily.getAsJsonArray("days");
        // Days run oldest first, with today last. Today holds 9:00 to 10:00 plus the session's
        // half after midnight, 1.5 h; yesterday holds its other half, 0.5 h; the day before holds
        // nothing. The 10 AFK minutes, 600000 ms, fall today at 9:10.
        assertEquals(List.of("0", String.valueOf(HOUR / 2), String.valueOf(3 * HOUR / 2)), all(days, "playtime"));
        assertEquals(List.of("0", "0", "600000"), all(days, "afk"));
        // totalDays counts from the day of the session 40 days ago through today, inclusive: 41.
        assertEquals(41, daily.get("totalDays").getAsInt());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void dashboardMergesGoalsAndRewardsWithTheDatabase() throws Exception {
        HttpResponse<String> page = send("GET", "/", null);
        assertTrue(page.body().contains("app.js"));
        // The page loads its script from app.js, and the policy allows scripts only from the
        // dashboard itself.
        assertTrue(page.headers().firstValue("Content-Security-Policy").orElse("").contains("script-src 'self'"));
        assertEquals(200, send("GET", "/app.js", null).statusCode());
        // A failed login gives 401 and leaves the stored cookie valid, as the next call shows.
        assertEquals(401, send("POST", "/api/auth/login", "{\"username\":\"admin\",\"password\":\"wrong-pass\"}").statusCode());
        assertEquals("admin", get("/api/me").get("user").getAsString());

        JsonArray goals = get("/api/goals").getAsJsonArray("goals");
        // Three goals: the configured daily and weekly, plus '100% + done', which exists only in
        // completed_goals.
        assertEquals(3, goals.size());
        JsonObject daily = find(goals, "name", "daily");
        assertEquals(2, daily.get("completed").getAsInt());
        assertEquals(2, daily.get("players").getAsInt());
        // daily was completed by two players, once each; time is its one-hour requirement in
        // ticks.
        assertEquals(72000, daily.get("time").getAsLong());
        assertFalse(find(goals, "name", "100% + done").get("configured").getAsBoolean());
        assertFalse(find(goals, "name", "weekly").has("time"), "no time requirement");
        // A fresh clock reading, not the rounded field, to compare nextCheck against.
        long now = System.currentTimeMillis();
        for (String name : new String[]{"daily", "weekly"}) {
            JsonObject goal = get("/api/goal/" + name);
            assertTrue(goal.get("nextCheck").getAsLong() > now, name);
            // Only daily has a cron check-every.
            assertEquals(name.equals("daily"), goal.get("usingCron").getAsBoolean());
        }
        // %25, %20 and %2B encode %, space and + in the goal's name.
        assertEquals(1, get("/api/goal/100%25%20%2B%20done").getAsJsonArray("completions").size());
        assertEquals(404, send("GET", "/api/goal/nope", null).statusCode());

        JsonObject rewards = get("/api/rewards");
        JsonArray list = rewards.getAsJsonArray("rewards");
        // Reward 1: 10 joins, received twice, both times by Alice so one player, and nothing
        // pending.
        assertEquals("10 2 1 0", find(list, "id", "1").get("joins").getAsString() + " "
                + find(list, "id", "1").get("received") + " " + find(list, "id", "1").get("players") + " "
                + find(list, "id", "1").get("pending"));
        // Reward 2 has one pending row, Bob's; Alice's expired one is not counted.
        assertEquals("5-9 1", find(list, "id", "2").get("joins").getAsString() + " " + find(list, "id", "2").get("pending"));
        assertFalse(find(list, "id", "9").get("configured").getAsBoolean());
        // The pending list holds the two unexpired rows, Bob's reward 2 and Alice's reward 9.
        assertEquals(2, rewards.getAsJsonArray("pending").size());
        assertEquals(1, get("/api/reward/2").getAsJsonArray("waiting").size());
        // A non-numeric id gives 400; 7 is numeric but neither configured nor in the database, so
        // it gives 404.
        assertEquals(400, send("GET", "/api/reward/abc", null).statusCode());
        assertEquals(404, send("GET", "/api/reward/7", null).statusCode());

        t.run("ptweb users");
        t.await("Dashboard accounts \\(1\\): admin");
        t.run("ptweb sessions");
        t.await("- admin from 127.0.0.1");
        t.run("ptweb logout admin");
        t.await("Sessions of admin revoked");
        // Revoking admin's sessions makes the stored cookie fail with 401.
        assertEquals(401, send("GET", "/api/me", null).statusCode());
        t.run("ptweb removeuser admin");
        t.await("Account removed");
        // Once the account is removed, its password no longer signs in.
        assertEquals(401, send("POST", "/api/auth/login", "{\"username\":\"admin\",\"password\":\"secretpass1\"}").statusCode());
    }
}
