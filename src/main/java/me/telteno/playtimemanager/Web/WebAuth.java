package me.telteno.playtimemanager.Web;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory authentication for the web dashboard.
 *
 * <ul>
 *   <li>Credentials are checked against {@link WebUsers}; repeated failures lock the account
 *       for a while.</li>
 *   <li>Sessions are random tokens with a fixed expiry, stored in-memory only.</li>
 *   <li>Requests can be rate-limited per bucket and IP.</li>
 * </ul>
 */
public class WebAuth {

    private static final int MAX_FAILURES = 5;
    private static final long LOCK_MS = 300000L;
    private final SecureRandom random = new SecureRandom();
    private final long sessionTtlMs;
    private final WebUsers users;

    /** A single logged-in session. */
    public record Session(String user, String ip, long created, long expires) {}

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    // bucket|ip -> [windowStart, count]
    private final Map<String, long[]> rate = new ConcurrentHashMap<>();
    // lowercase user -> [failureCount, lockedUntil]
    private final Map<String, long[]> failures = new ConcurrentHashMap<>();

    public WebAuth(int sessionHours, WebUsers users) {
        // Values below 1 become one hour, and 24 hours gives 86,400,000 ms. The long factors keep
        // the product from overflowing int.
        this.sessionTtlMs = Math.max(1, sessionHours) * 3600L * 1000L;
        this.users = users;
    }

    public WebUsers getUsers() {
        return users;
    }

    /** Fixed-window limiter: max {@code maxPerMinute} attempts per bucket and IP per minute. */
    public boolean allow(String bucket, String ip, int maxPerMinute) {
        long now = System.currentTimeMillis();
        long[] w = rate.compute(bucket + "|" + ip, (k, v) -> {
            // The window opens at the first call and does not slide. With maxPerMinute 5, the
            // sixth call within 60 seconds is refused, and refused calls still raise the count.
            if (v != null && now - v[0] <= 60_000L) return new long[]{v[0], v[1] + 1};
            return new long[]{now, 1};
        });
        // Opportunistic cleanup to avoid unbounded growth.
        if (rate.size() > 10_000) rate.entrySet().removeIf(e -> now - e.getValue()[0] > 60_000L);
        return w[1] <= maxPerMinute;
    }

    /** Returns true while the account is locked after too many failed logins. */
    public boolean isLocked(String user) {
        // Keys are lowercased, so every case variant of a name shares one counter and lock.
        long[] f = user == null ? null : failures.get(user.toLowerCase());
        return f != null && f[1] > System.currentTimeMillis();
    }

    /** Returns a new session token on success, or null on invalid credentials or a locked account. */
    public String login(String user, String password, String ip) {
        if (user == null || isLocked(user)) return null;
        String key = user.toLowerCase();
        String name = users.verify(user, password);
        if (name == null) {
            failures.compute(key, (k, f) -> {
                // Count restarts once a previous lock has run out.
                long count = (f != null && (f[1] == 0L || f[1] >= System.currentTimeMillis()) ? f[0] : 0L) + 1L;
                return new long[]{count, count >= MAX_FAILURES ? System.currentTimeMillis() + LOCK_MS : 0L};
            });
            if (failures.size() > 10_000) {
                // Only entries that are unlocked and have a single failure are swept. Running
                // locks and counts of two or more survive.
                failures.entrySet()
                        .removeIf(e -> e.getValue()[1] < System.currentTimeMillis() && e.getValue()[0] < 2L);
            }
            return null;
        }
        failures.remove(key);
        purge();
        // 32 random bytes encode to 43 URL-safe characters without padding.
        String token = token(32);
        long now = System.currentTimeMillis();
        sessions.put(token, new Session(name, ip, now, now + sessionTtlMs));
        return token;
    }

    /** Returns the live session for the token, or null if it is unknown, expired or its user is gone. */
    public Session validate(String token) {
        if (token == null) return null;
        Session s = sessions.get(token);
        if (s == null) return null;
        if (s.expires() < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        // A session ends as soon as its user no longer exists in WebUsers, even before it expires.
        if (!users.exists(s.user())) {
            sessions.remove(token);
            return null;
        }
        return s;
    }

    public void logout(String token) {
        if (token != null) sessions.remove(token);
    }

    /** Invalidates every session system-wide (forces all dashboard users to log in again). */
    public void logoutAll() {
        sessions.clear();
    }

    /** Invalidates every session of the given user. */
    public void logoutUser(String user) {
        sessions.values().removeIf(s -> s.user().equalsIgnoreCase(user));
    }

    /** Live (non-expired) sessions. */
    public List<Session> activeSessions() {
        purge();
        return new ArrayList<>(sessions.values());
    }

    private void purge() {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> s.expires() < now);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
