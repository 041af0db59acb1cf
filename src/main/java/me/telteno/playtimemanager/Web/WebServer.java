/*
 * Serves a read-only admin dashboard over the JDK's built-in HTTP server. Bundled static assets
 * are read into memory at start, and every request goes through one handler that checks the Host
 * header, then either returns an asset or routes an /api/ call. API routing handles login and
 * logout first, then requires a session cookie validated by WebAuth and allows only GET for data
 * endpoints. Data comes from WebDAO queries, merged with the live goal and reward registries, and
 * two caches sit in front of the overview and per-player daily queries. start must run before
 * requests are served; stop closes the server, its threads and all sessions.
 */
package me.telteno.playtimemanager.Web;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Pattern;

import me.telteno.playtimemanager.Configuration;
import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.Goals.Goal;
import me.telteno.playtimemanager.Goals.GoalsManager;
import me.telteno.playtimemanager.JoinStreaks.ManagingClasses.RewardRegistry;
import me.telteno.playtimemanager.JoinStreaks.Models.JoinStreakReward;
import me.telteno.playtimemanager.PlayTimeManager;
import me.telteno.playtimemanager.Utils;

/**
 * Built-in admin dashboard: a tiny, dependency-free HTTP server bound to a
 * configurable address/port (default 127.0.0.1:8765).
 *
 * Security model:
 *  - Binds to loopback by default; exposing it on a public interface is an
 *    explicit server-owner decision (put it behind HTTPS / a reverse proxy).
 *  - Auth: local web-users.txt, HttpOnly session cookies.
 *  - Host and Origin checks against DNS-rebinding and cross-site calls.
 *    IP rate limits apply to API traffic only; logins have a tighter
 *    per-IP limit plus a per-username lockout.
 *  - Everything is read-only; API failures are logged server-side and
 *    answered with a generic error so no config/DB detail leaks.
 */
public class WebServer {

    /**
     * Accepts 32 to 36 characters drawn from hex digits and dashes, so both the dashed and
     * undashed UUID forms pass; it checks only the character set and length, not where the dashes
     * sit.
     */
    private static final Pattern UUID_RE = Pattern.compile("^[0-9a-fA-F-]{32,36}$");

    /**
     * Whitelist from exact request path to bundled file name; any other non-API path gets 404, so
     * no file path is ever built from request input. "/" and "/index.html" share one file, which
     * start loads only once.
     */
    private static final Map<String, String> STATIC = Map.of(
            "/", "index.html",
            "/index.html", "index.html",
            "/app.js", "app.js",
            "/style.css", "style.css",
            "/icon.webp", "icon.webp"
    );
    /**
     * Content types keyed by file extension; each file named in STATIC has its extension here, so
     * the lookup in handle finds a type for every whitelisted file.
     */
    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=utf-8",
            "js", "text/javascript; charset=utf-8",
            "css", "text/css; charset=utf-8",
            "webp", "image/webp"
    );
    /**
     * Cookie name used when setting the session on login, clearing it on logout and reading it
     * back in cookie().
     */
    private static final String COOKIE = "ptm_session";

    private final PlayTimeManager plugin;
    private final Gson gson = new Gson();
    private final WebAuth auth;
    private final WebDAO dao;
    /**
     * Holds only one entry, under the fixed key "overview", shared by all logged-in users.
     */
    private final TtlCache<String, Map<String, Object>> overviewCache = new TtlCache<>(30_000, 4);
    /**
     * Keyed by "uuid|days|tz", so each combination of player, day range and time-zone offset is
     * cached separately.
     */
    private final TtlCache<String, Map<String, Object>> dailyCache = new TtlCache<>(60_000, 500);

    /**
     * When true, clientIp takes the first X-Forwarded-For entry instead of the socket address.
     */
    private final boolean trustProxy;
    /**
     * Decided once from the bind address; it selects which branch of hostAllowed applies.
     */
    private final boolean loopbackOnly;
    /**
     * Stored lowercased so it matches the lowercased Host header in hostAllowed.
     */
    private final Set<String> allowedHosts = new HashSet<>();
    private final boolean secureCookie;
    /**
     * Cookie Max-Age, derived from the same hour count that is handed to WebAuth.
     */
    private final int sessionSeconds;

    /**
     * Filled in start before the server accepts connections, and only read by handler threads
     * after that.
     */
    private final Map<String, byte[]> assets = new HashMap<>();

    private HttpServer server;
    private ExecutorService executor;

    public WebServer(PlayTimeManager plugin) {
        this.plugin = plugin;
        Configuration cfg = plugin.getConfiguration();

        // Clamped to at least one hour: a configured 0 or negative value gives 1 hour (3600
        // seconds); the default 12 gives 43200 seconds.
        int hours = Math.max(1, cfg.getInt("web.session-hours", 12));
        this.sessionSeconds = hours * 3600;
        this.auth = new WebAuth(hours, new WebUsers(new File(plugin.getDataFolder(), "web-users.txt")));
        this.dao = new WebDAO(DatabaseHandler.getInstance());

        this.trustProxy = cfg.getBoolean("web.trust-proxy-headers", false);
        this.secureCookie = cfg.getBoolean("web.secure-cookie", false);
        String bind = cfg.getString("web.bind-address", "127.0.0.1");
        boolean loop;
        // An unresolvable bind name counts as non-loopback, so hostAllowed then uses the
        // public-bind rules.
        try { loop = InetAddress.getByName(bind).isLoopbackAddress(); }
        catch (IOException e) { loop = false; }
        this.loopbackOnly = loop;
        // Lowercased because hostAllowed lowercases the Host header before its lookup.
        for (String h : cfg.getStringList("web.allowed-hosts", new ArrayList<>())) {
            allowedHosts.add(h.toLowerCase());
        }
    }

    public WebAuth getAuth() {
        return auth;
    }

    /**
     * Fails with IOException on any missing bundled asset before a socket is opened, so a broken
     * jar never yields a half-working dashboard.
     */
    public void start() throws IOException {
        // Load the bundled static assets into memory.
        for (String f : new HashSet<>(STATIC.values())) {
            try (InputStream in = plugin.getResource("web/" + f)) {
                if (in == null) throw new IOException("Missing bundled web resource: " + f);
                assets.put(f, in.readAllBytes());
            }
        }

        // Reads the same keys and defaults as the constructor, so the listening address matches
        // the loopback decision made there.
        Configuration cfg = plugin.getConfiguration();
        String bind = cfg.getString("web.bind-address", "127.0.0.1");
        int port = cfg.getInt("web.port", 8765);

        // The second argument is the socket backlog of pending connections.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(bind), port), 32);
        // Four daemon worker threads, so a still-running dashboard does not keep the JVM alive.
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "PTM-Web");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // One context on "/" sends every path to handle, which does its own routing.
        server.createContext("/", this::handle);
        server.start();
        plugin.getLogger().info("Web dashboard listening on http://" + bind + ":" + port
                + (loopbackOnly ? " (local access only)" : " (exposed: put it behind HTTPS!)"));
    }

    public void stop() {
        // stop(0) does not wait for in-flight exchanges, and shutdownNow interrupts the workers;
        // logoutAll then drops every session, so a restart needs a fresh login.
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        auth.logoutAll();
    }

    /**
     * Order matters: the Host check guards everything, including static files; API calls then pass
     * the rate limit and the Origin check before api() sees them.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!hostAllowed(ex)) {
                send(ex, 403, "text/plain", "Forbidden");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            // Computed once per request and used both for rate limiting and for the failed-login
            // log line.
            String ip = clientIp(ex);

            if (path.startsWith("/api/")) {
                // blanket limit for all API traffic; the login endpoint has its
                // own, much tighter limit inside api()
                if (!auth.allow("api", ip, 240)) {
                    json(ex, 429, Map.of("error", "rate_limited"));
                    return;
                }
                // CSRF: state-changing calls must come from our own origin
                if (method.equals("POST") && !originOk(ex)) {
                    json(ex, 403, Map.of("error", "bad_origin"));
                    return;
                }
                api(ex, path, method, ip);
                return;
            }

            // getPath excludes the query, so "/app.js?v=2" still maps to app.js.
            String file = STATIC.get(path);
            if (file == null || (!method.equals("GET") && !method.equals("HEAD"))) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            // Takes the text after the last dot, e.g. "style.css" gives "css".
            String ext = file.substring(file.lastIndexOf('.') + 1);
            send(ex, 200, TYPES.get(ext), assets.get(file));
        } catch (Exception e) {
            // Any exception not handled inside, including runtime errors from the DAO or Gson, is
            // logged and answered with a generic 500; if headers were already sent, that second
            // reply fails and is ignored.
            plugin.getLogger().log(Level.WARNING, "Web dashboard error", e);
            try { json(ex, 500, Map.of("error", "internal")); } catch (Exception ignored) {}
        } finally {
            // Closing in finally releases the exchange on every path, including early returns.
            ex.close();
        }
    }

    /**
     * Routes in a fixed order: login needs no session, logout needs only the cookie, and every
     * later route needs a valid session and GET.
     */
    private void api(HttpExchange ex, String path, String method, String ip) throws IOException {
        // ---- login (no session needed) ----
        if (path.equals("/api/auth/login") && method.equals("POST")) {
            // Login has its own per-IP bucket, checked before the body is read, so rejected
            // attempts cost no parsing.
            if (!auth.allow("login", ip, 10)) {
                json(ex, 429, Map.of("error", "rate_limited"));
                return;
            }
            // readJson returns null for an unreadable body, which makes both fields null and
            // yields 400.
            JsonObject body = readJson(ex);
            String user = jsonString(body, "username");
            String pass = jsonString(body, "password");
            if (user == null || pass == null) {
                json(ex, 400, Map.of("error", "bad_request"));
                return;
            }
            // The per-username lockout is checked before the password, so a locked account gets
            // 429 even with correct credentials.
            if (auth.isLocked(user)) {
                json(ex, 429, Map.of("error", "locked"));
                return;
            }
            // A null token means the credentials were rejected.
            String token = auth.login(user, pass, ip);
            if (token == null) {
                plugin.getLogger().warning("[Web] Failed dashboard login for '" + user + "' from " + ip);
                json(ex, 401, Map.of("error", "invalid_credentials"));
                return;
            }
            // HttpOnly keeps the token out of page scripts and SameSite=Strict keeps it off
            // cross-site requests; Secure is added only when web.secure-cookie is set.
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token
                    + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=" + sessionSeconds
                    + (secureCookie ? "; Secure" : ""));
            json(ex, 200, Map.of("ok", true));
            return;
        }

        // ---- logout; everything after it requires a valid session ----
        String token = cookie(ex, COOKIE);
        // Validated before the logout branch, although logout itself does not depend on the
        // result.
        WebAuth.Session session = auth.validate(token);

        if (path.equals("/api/auth/logout") && method.equals("POST")) {
            auth.logout(token);
            // Max-Age=0 with the same Path tells the browser to delete the cookie.
            ex.getResponseHeaders().add("Set-Cookie",
                    COOKIE + "=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0");
            json(ex, 200, Map.of("ok", true));
            return;
        }
        if (session == null) {
            json(ex, 401, Map.of("error", "unauthorized"));
            return;
        }
        // All data endpoints are read-only, so any authenticated non-GET request ends here with
        // 405.
        if (!method.equals("GET")) {
            json(ex, 405, Map.of("error", "read_only"));
            return;
        }

        // Parsed once and shared by all routes below; a missing parameter falls back to each
        // route's default.
        Map<String, String> q = query(ex);
        try {
            switch (path) {
                case "/api/me" -> json(ex, 200, Map.of("user", session.user(), "expires", session.expires()));
                // dao::overview runs only on a cache miss.
                case "/api/overview" -> json(ex, 200, overviewCache.get("overview", dao::overview));
                case "/api/goals" -> json(ex, 200, goalsOverview());
                case "/api/rewards" -> json(ex, 200, rewardsOverview());
                // the player list endpoints are not cached
                case "/api/players/online" -> json(ex, 200, dao.online(intParam(q, "tz", 0)));
                // Defaults: sort by "playtime", descending unless dir is exactly "asc", page 0, 25
                // rows per page.
                case "/api/players" -> json(ex, 200, dao.players(
                        q.get("search"), q.getOrDefault("sort", "playtime"),
                        !"asc".equals(q.get("dir")), intParam(q, "page", 0), intParam(q, "size", 25)));
                default -> {
                    if (path.startsWith("/api/goal/")) {
                        // getPath() has already decoded the name once.
                        String name = path.substring("/api/goal/".length());
                        Map<String, Object> g = goalDetail(name);
                        if (g == null) json(ex, 404, Map.of("error", "not_found"));
                        else json(ex, 200, g);
                    } else if (path.startsWith("/api/reward/")) {
                        int id;
                        // A non-numeric or empty tail, e.g. "/api/reward/abc" or "/api/reward/",
                        // gives 400 bad_id.
                        try { id = Integer.parseInt(path.substring("/api/reward/".length())); }
                        catch (NumberFormatException e) { json(ex, 400, Map.of("error", "bad_id")); return; }
                        Map<String, Object> r = rewardDetail(id);
                        if (r == null) json(ex, 404, Map.of("error", "not_found"));
                        else json(ex, 200, r);
                    } else if (path.startsWith("/api/player/") && path.endsWith("/daily")) {
                        // Strips the 12-character prefix and the 6-character "/daily" suffix,
                        // leaving only the UUID segment.
                        String uuid = path.substring("/api/player/".length(),
                                path.length() - "/daily".length());
                        if (!UUID_RE.matcher(uuid).matches()) {
                            json(ex, 400, Map.of("error", "bad_uuid"));
                            return;
                        }
                        // Defaults to 30 days and a time-zone offset of 0 when missing or not
                        // numeric.
                        int days = intParam(q, "days", 30);
                        int tz = intParam(q, "tz", 0);
                        // like the overview, a refresh may show data up to the TTL old
                        Map<String, Object> p = dailyCache.get(uuid + "|" + days + "|" + tz,
                                () -> dao.playerDaily(uuid, days, tz));
                        if (p == null) json(ex, 404, Map.of("error", "not_found"));
                        else json(ex, 200, p);
                    } else if (path.startsWith("/api/player/")) {
                        // A tail with further segments, such as "<uuid>/other", fails the UUID
                        // pattern and gets 400, because "/" is not allowed there.
                        String uuid = path.substring("/api/player/".length());
                        if (!UUID_RE.matcher(uuid).matches()) {
                            json(ex, 400, Map.of("error", "bad_uuid"));
                            return;
                        }
                        Map<String, Object> p = dao.player(uuid);
                        if (p == null) json(ex, 404, Map.of("error", "not_found"));
                        else json(ex, 200, p);
                    } else {
                        json(ex, 404, Map.of("error", "not_found"));
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Web dashboard query failed", e);
            json(ex, 500, Map.of("error", "database"));
        }
    }

    /** All configured goals + stored goal names that are no longer configured. */
    private Map<String, Object> goalsOverview() throws SQLException {
        // Maps each stored goal name to a pair of counts, [completed, players].
        Map<String, long[]> counts = dao.goalCounts();
        List<Map<String, Object>> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Goal g : GoalsManager.getInstance().getGoals()) {
            seen.add(g.getName());
            // A configured goal with no stored rows reports zero for both counts.
            long[] c = counts.getOrDefault(g.getName(), new long[]{0, 0});
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", g.getName());
            m.put("configured", true);
            m.put("active", g.isActive());
            m.put("repeatable", g.isRepeatable());
            m.put("time", requiredTime(g));
            m.put("completed", c[0]);
            m.put("players", c[1]);
            list.add(m);
        }
        counts.forEach((name, cnt) -> {
            // seen.add returns false for names listed in the first pass, so only goals that are
            // stored but no longer configured are added, each once.
            if (seen.add(name)) {
                list.add(Map.of("name", name, "configured", false, "active", false,
                        "repeatable", false, "time", 0L, "completed", cnt[0], "players", cnt[1]));
            }
        });
        // Sorted by name ignoring case, so configured and unconfigured goals are interleaved.
        list.sort(Comparator.comparing(item -> String.valueOf(item.get("name")).toLowerCase()));
        return Map.of("goals", list);
    }

    private static Long requiredTime(Goal g) {
        long t = g.getRequirements().getTime();
        // Long.MAX_VALUE is mapped to null, so the "time" entry never carries that value to the
        // client.
        return t == Long.MAX_VALUE ? null : t;
    }

    /** Full rules for one goal (live config merged with DB counts/history). */
    private Map<String, Object> goalDetail(String name) throws SQLException {
        Goal g = GoalsManager.getInstance().getGoal(name);
        Map<String, long[]> counts = dao.goalCounts();
        // 404 only when the name is neither configured nor present in stored counts; a goal
        // removed from config still shows its history.
        if (g == null && !counts.containsKey(name)) return null;

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", name);
        out.put("configured", g != null);
        if (g != null) {
            out.put("active", g.isActive());
            out.put("repeatable", g.isRepeatable());
            out.put("perPlayerCheck", g.isPerPlayerCheck());
            out.put("offlineRewards", g.areOfflineRewardsEnabled());
            out.put("time", requiredTime(g));
            out.put("requiredPermissions", new ArrayList<>(g.getRequirements().getPermissions()));
            out.put("placeholderConditions", new ArrayList<>(g.getRequirements().getPlaceholderConditions()));
            out.put("rewardCommands", new ArrayList<>(g.getRewardCommands()));
            out.put("rewardPermissions", new ArrayList<>(g.getRewardPermissions()));
            out.put("message", g.getGoalMessage() == null ? "" : Utils.stripColor(g.getGoalMessage()));
            out.put("sound", g.getGoalSound() == null ? "" : g.getGoalSound());
            out.put("checkEvery", g.getCompletionCheckInterval() == null ? "" : g.getCompletionCheckInterval());
            out.put("usingCron", g.isUsingCronExpression());
            // Any failure while reading the schedule drops only nextCheck and checkText; the rest
            // of the detail is still returned.
            try {
                Map<String, Object> sched = g.getNextSchedule();
                Object next = sched.get("nextCheck");
                // The next check is sent as epoch milliseconds.
                if (next instanceof Date d) out.put("nextCheck", d.getTime());
                Object text = sched.get("timeCheckToText");
                if (text != null) out.put("checkText", String.valueOf(text));
            } catch (Exception ignored) {}
        }
        // Counts default to zero when a configured goal has no stored rows.
        long[] c = counts.getOrDefault(name, new long[]{0, 0});
        out.put("completed", c[0]);
        out.put("players", c[1]);
        out.put("completions", dao.goalCompletions(name));
        return out;
    }

    /** Display text for the joins a reward requires (live config wording). */
    private static String joinsText(JoinStreakReward r) {
        return r.getRequiredJoinsDisplay();
    }

    /** All configured rewards + stored rewards that are no longer configured. */
    private Map<String, Object> rewardsOverview() throws SQLException {
        // Maps each stored reward id to [received, players, pending]; new long[3] gives three
        // zeros for rewards with no rows.
        Map<Integer, long[]> counts = dao.rewardCounts();
        List<Map<String, Object>> list = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (JoinStreakReward r : RewardRegistry.getInstance().getRewards()) {
            seen.add(r.getId());
            long[] c = counts.getOrDefault(r.getId(), new long[3]);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.getId());
            m.put("configured", true);
            m.put("joins", joinsText(r));
            m.put("repeatable", r.isRepeatable());
            m.put("icon", r.getItemIcon() == null ? "" : r.getItemIcon());
            m.put("glint", r.isItemIconGlint());
            m.put("received", c[0]);
            m.put("players", c[1]);
            m.put("pending", c[2]);
            list.add(m);
        }
        counts.forEach((id, cnt) -> {
            // Adds stored rewards that are no longer configured, each once, with an em dash as the
            // joins text.
            if (seen.add(id)) {
                list.add(Map.of("id", id, "configured", false, "joins", "\u2014",
                        "repeatable", false, "received", cnt[0], "players", cnt[1], "pending", cnt[2]));
            }
        });
        // The cast holds because every entry's "id" comes from an int id or an Integer map key.
        list.sort(Comparator.comparingInt(item -> (Integer) item.get("id")));
        // The list of pending rewards is returned next to the per-reward summaries.
        return Map.of("rewards", list, "pending", dao.pendingRewards());
    }

    /** Full rules for one reward (live config merged with DB lists). */
    private Map<String, Object> rewardDetail(int id) throws SQLException {
        JoinStreakReward r = RewardRegistry.getInstance().getReward(id);
        Map<Integer, long[]> counts = dao.rewardCounts();
        // As with goals, a reward removed from config but still in stored counts returns a detail
        // without its rule fields.
        if (r == null && !counts.containsKey(id)) return null;

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("configured", r != null);
        if (r != null) {
            out.put("joins", joinsText(r));
            out.put("singleJoin", r.isSingleJoinReward());
            out.put("repeatable", r.isRepeatable());
            out.put("commands", new ArrayList<>(r.getCommands()));
            out.put("permissions", new ArrayList<>(r.getPermissions()));
            out.put("message", r.getRewardMessage() == null ? "" : Utils.stripColor(r.getRewardMessage()));
            out.put("sound", r.getRewardSound() == null ? "" : r.getRewardSound());
            out.put("description", r.getDescription() == null ? "" : Utils.stripColor(r.getDescription()));
            out.put("rewardDescription", r.getRewardDescription() == null ? "" : Utils.stripColor(r.getRewardDescription()));
            out.put("icon", r.getItemIcon() == null ? "" : r.getItemIcon());
            out.put("glint", r.isItemIconGlint());
        }
        long[] c = counts.getOrDefault(id, new long[3]);
        out.put("received", c[0]);
        out.put("players", c[1]);
        out.put("pending", c[2]);
        // Both lists come from separate queries for the same id.
        out.put("receivers", dao.rewardReceivers(id));
        out.put("waiting", dao.rewardPending(id));
        return out;
    }

    // ---------------- request plumbing ----------------

    /**
     * Host check: hosts listed in web.allowed-hosts are always accepted.
     * With a loopback bind only the local names are accepted besides them,
     * so DNS rebinding can never route a public hostname to the server.
     * With a public bind any hostname is accepted unless web.allowed-hosts
     * is set, which then pins it down.
     */
    private boolean hostAllowed(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) return false;
        host = host.toLowerCase();
        // Strips a trailing port: "localhost:8765" becomes "localhost" and "[::1]:8765" becomes
        // "[::1]"; for a bare "[::1]" the last colon is before "]", so it is kept whole.
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
        if (allowedHosts.contains(host)) return true;
        // On a non-loopback bind, unlisted hosts pass only while the allow-list is empty.
        if (!loopbackOnly) return allowedHosts.isEmpty();
        // On a loopback bind, only these three local names pass besides the allow-list.
        return host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
    }

    /** CSRF check for POSTs: the Origin header must match our own Host. */
    private boolean originOk(HttpExchange ex) {
        String origin = ex.getRequestHeaders().getFirst("Origin");
        if (origin == null) return false;
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null && (origin.equals("http://" + host) || origin.equals("https://" + host));
    }

    private String clientIp(HttpExchange ex) {
        if (trustProxy) {
            String xff = ex.getRequestHeaders().getFirst("X-Forwarded-For");
            if (xff != null && !xff.isBlank()) {
                // Takes the first, left-most entry, e.g. "a, b" gives "a".
                return xff.split(",")[0].trim();
            }
        }
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private String cookie(HttpExchange ex, String name) {
        List<String> hs = ex.getRequestHeaders().get("Cookie");
        if (hs == null) return null;
        for (String h : hs) {
            // Splits each Cookie header on ";" and then on the first "=" only, so a value
            // containing "=" stays whole; the first pair with the exact name wins.
            for (String part : h.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private JsonObject readJson(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody()) {
            // Reads at most 2048 bytes; a longer body is cut off and usually fails to parse, and a
            // JSON value that is not an object also ends in null.
            byte[] b = in.readNBytes(2048);
            return JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static String jsonString(JsonObject o, String key) {
        try {
            // Only primitives are accepted: numbers and booleans come back as their string form,
            // while objects, arrays and JSON null give null.
            return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        // The raw query is split on "&" and "=" before decoding, so an encoded "%26" stays inside
        // a value; for a repeated key the last one wins, and a key without "=" maps to "".
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private int intParam(Map<String, String> q, String key, int def) {
        try {
            // A missing key parses "" and falls back to the default, as does a non-numeric value,
            // e.g. "page=abc" gives 0.
            return Integer.parseInt(q.getOrDefault(key, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void json(HttpExchange ex, int status, Object body) throws IOException {
        // Every JSON reply is serialized by the one shared Gson instance and sent as UTF-8.
        send(ex, status, "application/json; charset=utf-8",
                gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        // The same headers go on every response, including static files and errors; no-store keeps
        // browsers from caching dashboard data.
        h.set("Content-Type", type);
        h.set("Cache-Control", "no-store");
        h.set("X-Content-Type-Options", "nosniff");
        h.set("X-Frame-Options", "DENY");
        h.set("Referrer-Policy", "no-referrer");
        h.set("Cross-Origin-Resource-Policy", "same-origin");
        // Scripts, styles and connections are limited to the same origin, and framing, forms and
        // base URLs are disabled.
        h.set("Content-Security-Policy",
                "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; "
                        + "img-src 'self' data: https://cdn.jsdelivr.net; base-uri 'none'; "
                        + "form-action 'none'; frame-ancestors 'none'");
        boolean head = ex.getRequestMethod().equals("HEAD");
        // For HEAD, a length of -1 tells HttpServer there is no body, so the headers match GET
        // while nothing is written.
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }
}
