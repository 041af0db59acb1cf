package me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.logging.Level;

import me.telteno.playtimemanager.Database.DAOs.JournalDAO;
import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.Journal.JournalManager;
import me.telteno.playtimemanager.Journal.JournalReport;
import me.telteno.playtimemanager.PlayTimeManager;
import me.telteno.playtimemanager.Users.DBUsersManager;

/**
 * Caches rolling-window placeholder values so a placeholder render is a single map lookup.
 *
 * <ul>
 *   <li>Per-player rolling windows are cached for {@code placeholders.journal-cache-seconds}
 *       (default 10s); per-window top-100 boards are cached for
 *       {@code placeholders.journal-top-cache-seconds} (default 30s).</li>
 *   <li>Expired entries are refreshed <em>asynchronously</em>: the render returns the last
 *       known value immediately and one background task recomputes per entry (no thundering
 *       herd). If the entry was never loaded, the render creates it and gets {@code null}.</li>
 *   <li>Loads are ordered after {@link JournalManager#flush()}.</li>
 * </ul>
 */
public class JournalPlaceholderCache {

    /** Online and visible-AFK playtime (ms) for one window. */
    public record Stats(long online, long afk) {}

    /** One leaderboard row carrying both metrics. */
    public record Ranked(String uuid, String nickname, long online, long afk) {}

    /** Top-N boards for one window, each sorted by its own metric. */
    public record Top(List<Ranked> byOnline, List<Ranked> byAfk) {}

    /** One cache entry: {@code value == null} means "never loaded" */
    private static final class Entry<T> {
        /**
         * Both fields are written on the executor thread and read on render threads, hence
         * volatile. The value is written before loadedAt, so a reader can briefly see the new
         * value paired with the old timestamp.
         */
        volatile T value;
        volatile long loadedAt;
        final AtomicBoolean refreshing = new AtomicBoolean();
    }

    /** Size of every top board the cache computes (per window, per metric). */
    private static final int TOP_SIZE = 100;

    /** Soft cap on cached windows; above it every long-expired idle entry is evicted. */
    private static final int MAX_ENTRIES = 2000;

    /**
     * An entry is dropped (instead of served) once it is more than this many TTLs old.
     * Covers windows whose refreshes keep failing (e.g. a database error), so the cache
     * can't endlessly serve an ever-staler value — the placeholder shows "Loading..." instead
     * of silently presenting a pinned snapshot as if it were live.
     */
    private static final int EXPIRY_FACTOR = 10;

    /**
     * A single thread runs loads one at a time. It is a daemon so it never keeps the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PTM-Placeholder-Journal");
        thread.setDaemon(true);
        return thread;
    });
    private final long userTtlMs = ttlMillis("placeholders.journal-cache-seconds", 10);
    private final long topTtlMs = ttlMillis("placeholders.journal-top-cache-seconds", 30);

    private final Map<String, Entry<Stats>> users = new ConcurrentHashMap<>();
    /** Top boards keyed by window length in milliseconds. */
    private final Map<Long, Entry<Top>> tops = new ConcurrentHashMap<>();

    /**
     * Returns the window stats for {@code uuid}, or {@code null} while the first load is pending.
     */
    public Stats user(String uuid, long windowMillis) {
        // Pruning runs only above the cap. It removes loaded, long-expired entries that are not
        // refreshing; never-loaded entries stay.
        if (users.size() > MAX_ENTRIES) prune(users, userTtlMs);
        // Each player and window length gets its own entry, keyed as "uuid|millis".
        Entry<Stats> entry = users.computeIfAbsent(uuid + "|" + windowMillis, key -> new Entry<>());
        return read(entry, userTtlMs, () -> {
            // The window ends when the load runs, not when the placeholder is rendered.
            long to = System.currentTimeMillis();
            JournalReport report = JournalReport.build(dao(), uuid, to - windowMillis, to);
            return new Stats(report.onlineVisible(), report.afkVisible());
        });
    }

    /** Returns the window's top-100 boards, or {@code null} while the first load is pending. */
    public Top top(long windowMillis) {
        if (tops.size() > MAX_ENTRIES) prune(tops, topTtlMs);
        return read(tops.computeIfAbsent(windowMillis, key -> new Entry<>()),
                topTtlMs, () -> loadTop(windowMillis));
    }

    /**
     * Stops the background executor so it doesn't leave its thread running.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private <T> T read(Entry<T> entry, long ttl, Supplier<T> loader) {
        T value = entry.value;
        // An entry that was never loaded has loadedAt 0, so its age is huge and a refresh starts.
        long age = System.currentTimeMillis() - entry.loadedAt;
        // A stale value is still returned while the refresh runs. With a TTL of 10s, a 15s-old
        // value is served, but one older than 100s gives null.
        if (value == null || age > ttl) refresh(entry, loader);
        // Never serve an indefinitely-failing entry (e.g. a database error) — surface
        // "Loading..." until the value is refreshed successfully again.
        return value == null || age > ttl * EXPIRY_FACTOR ? null : value;
    }

    private static long ttlMillis(String path, int defaultSeconds) {
        Integer seconds = PlayTimeManager.getInstance().getConfiguration().getInt(path, defaultSeconds);
        // The TTL is at least one second, so a zero or negative setting still caches briefly.
        return Math.max(1, seconds == null ? defaultSeconds : seconds) * 1000L;
    }

    private <T> void refresh(Entry<T> entry, Supplier<T> loader) {
        // Only one refresh per entry can be in flight; other renders just read the current value.
        if (!entry.refreshing.compareAndSet(false, true)) return;
        try {
            // The load runs after the journal flush completes, so pending journal rows are
            // included in the window. It runs after a failed flush too, so the entry is reloaded.
            JournalManager.getInstance().flush().whenCompleteAsync((done, error) -> {
                try {
                    entry.value = loader.get();
                    entry.loadedAt = System.currentTimeMillis();
                } catch (Exception ex) {
                    PlayTimeManager.getInstance().getLogger()
                            .log(Level.WARNING, "Could not load journal data for a placeholder", ex);
                } finally {
                    entry.refreshing.set(false);
                }
            }, executor);
        } catch (RuntimeException e) {
            entry.refreshing.set(false);
        }
    }

    private <K, T> void prune(Map<K, Entry<T>> map, long ttl) {
        long limit = System.currentTimeMillis() - ttl * EXPIRY_FACTOR;
        // Entries with an in-flight refresh are kept, so a running load never writes into a
        // removed entry.
        map.entrySet().removeIf(e -> e.getValue().value != null
                && e.getValue().loadedAt < limit && !e.getValue().refreshing.get());
    }

    private Top loadTop(long windowMillis) {
        long to = System.currentTimeMillis();
        // One buildAll call feeds both boards.
        Map<String, JournalReport> reports = JournalReport.buildAll(dao(), to - windowMillis, to);
        List<String> hidden = DBUsersManager.getInstance().getPlayersHiddenFromLeaderBoard();
        return new Top(rank(reports, hidden, JournalReport::onlineVisible),
                rank(reports, hidden, JournalReport::afkVisible));
    }

    private List<Ranked> rank(Map<String, JournalReport> reports, List<String> hidden,
                              ToLongFunction<JournalReport> metric) {
        List<Map.Entry<String, JournalReport>> sorted = new ArrayList<>(reports.entrySet());
        // Players with no time in a metric are excluded, so the two boards can differ in
        // membership and size.
        sorted.removeIf(e -> metric.applyAsLong(e.getValue()) <= 0);
        // The sort is descending and stable, so ties keep the map's iteration order.
        sorted.sort(Comparator.comparingLong((Map.Entry<String, JournalReport> e) ->
                metric.applyAsLong(e.getValue())).reversed());

        List<Ranked> result = new ArrayList<>();
        for (Map.Entry<String, JournalReport> e : sorted) {
            // The cap counts only added rows, so skipped players do not shrink the board while
            // enough others remain.
            if (result.size() >= TOP_SIZE) break;
            String nickname = DatabaseHandler.getInstance().getPlayerDAO().getNickname(e.getKey());
            // Hidden players are matched by nickname; players with no stored nickname never
            // appear.
            if (nickname == null || hidden.contains(nickname)) continue;
            JournalReport report = e.getValue();
            result.add(new Ranked(e.getKey(), nickname, report.onlineVisible(), report.afkVisible()));
        }
        return result;
    }

    private JournalDAO dao() {
        return DatabaseHandler.getInstance().getJournalDAO();
    }
}
