package me.telteno.playtimemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class WebTest {

    private final HttpClient http = HttpClient.newHttpClient();
    private String base;
    private String cookie = "";

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Origin", base)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (!cookie.isEmpty()) request.header("Cookie", cookie);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonObject get(String path) throws Exception {
        HttpResponse<String> response = send("GET", path, null);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (var e : list) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        throw new AssertionError(value + " not in " + list);
    }

    @Test
    void dashboardMergesGoalsAndRewardsWithTheDatabase() throws Exception {
        try (TestServer t = TestServer.create("sqlite", "enabled: false", "enabled: true")) {
            t.write("goals.yml", "goals:\n  daily:\n    check-every: '0 */5 * * * ?'\n    requirements:\n      time: 1h\n"
                    + "  weekly:\n    repeatable: true\n    check-every: 10m\n");
            t.write("rewards.yml", "rewards:\n  1:\n    required-joins: 10\n  2:\n    required-joins: 5-9\n");
            t.enable();
            t.sql("INSERT INTO completed_goals (goal_name, user_uuid, nickname, completed_at) VALUES "
                            + "('daily', 'u1', 'A', '2025-01-01 10:00:00'), ('daily', 'u2', 'B', '2025-01-01 11:00:00'), "
                            + "('100% + done', 'u1', 'A', '2025-01-01 12:00:00')",
                    "INSERT INTO received_rewards (main_instance_ID, user_uuid, nickname, required_joins, received_at) "
                            + "VALUES (1, 'u1', 'A', 10, '2025-01-01 10:00:00'), (1, 'u1', 'A', 10, '2025-01-02 10:00:00')",
                    "INSERT INTO rewards_to_be_claimed (main_instance_ID, user_uuid, nickname, required_joins, created_at, "
                            + "expired) VALUES (2, 'u2', 'B', 6, '2025-01-01 10:00:00', 0), "
                            + "(2, 'u1', 'A', 5, '2025-01-01 10:00:00', 1), (9, 'u1', 'A', 3, '2025-01-01 10:00:00', 0)");
            t.run("ptweb adduser admin secretpass1");
            t.await("Account created");
            base = "http://127.0.0.1:" + t.webPort;

            HttpResponse<String> page = send("GET", "/", null);
            assertTrue(page.body().contains("app.js"));
            assertTrue(page.headers().firstValue("Content-Security-Policy").orElse("").contains("script-src 'self'"));
            assertEquals(200, send("GET", "/app.js", null).statusCode());
            assertEquals(401, send("POST", "/api/auth/login", "{\"username\":\"admin\",\"password\":\"wrong-pass\"}").statusCode());
            HttpResponse<String> login = send("POST", "/api/auth/login", "{\"username\":\"admin\",\"password\":\"secretpass1\"}");
            cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            assertEquals("admin", get("/api/me").get("user").getAsString());

            JsonArray goals = get("/api/goals").getAsJsonArray("goals");
            assertEquals(3, goals.size());
            JsonObject daily = find(goals, "name", "daily");
            assertEquals(2, daily.get("completed").getAsInt());
            assertEquals(2, daily.get("players").getAsInt());
            assertEquals(72000, daily.get("time").getAsLong());
            assertFalse(find(goals, "name", "100% + done").get("configured").getAsBoolean());
            assertFalse(find(goals, "name", "weekly").has("time"), "no time requirement");
            long now = System.currentTimeMillis();
            for (String name : new String[]{"daily", "weekly"}) {
                JsonObject goal = get("/api/goal/" + name);
                assertTrue(goal.get("nextCheck").getAsLong() > now, name);
                assertEquals(name.equals("daily"), goal.get("usingCron").getAsBoolean());
            }
            assertEquals(1, get("/api/goal/100%25%20%2B%20done").getAsJsonArray("completions").size());
            assertEquals(404, send("GET", "/api/goal/nope", null).statusCode());

            JsonObject rewards = get("/api/rewards");
            JsonArray list = rewards.getAsJsonArray("rewards");
            assertEquals("10 2 1 0", find(list, "id", "1").get("joins").getAsString() + " "
                    + find(list, "id", "1").get("received") + " " + find(list, "id", "1").get("players") + " "
                    + find(list, "id", "1").get("pending"));
            assertEquals("5-9 1", find(list, "id", "2").get("joins").getAsString() + " " + find(list, "id", "2").get("pending"));
            assertFalse(find(list, "id", "9").get("configured").getAsBoolean());
            assertEquals(2, rewards.getAsJsonArray("pending").size());
            assertEquals(1, get("/api/reward/2").getAsJsonArray("waiting").size());
            assertEquals(400, send("GET", "/api/reward/abc", null).statusCode());
            assertEquals(404, send("GET", "/api/reward/7", null).statusCode());

            t.run("ptweb users");
            t.await("Dashboard accounts \\(1\\): admin");
            t.run("ptweb sessions");
            t.await("- admin from 127.0.0.1");
            t.run("ptweb logout admin");
            t.await("Sessions of admin revoked");
            assertEquals(401, send("GET", "/api/me", null).statusCode());
            t.run("ptweb removeuser admin");
            t.await("Account removed");
            assertEquals(401, send("POST", "/api/auth/login", "{\"username\":\"admin\",\"password\":\"secretpass1\"}").statusCode());
        }
    }
}
