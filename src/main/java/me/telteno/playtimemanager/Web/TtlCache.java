package me.telteno.playtimemanager.Web;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small thread-safe TTL cache.
 * Holds a single value per key with an expiry timestamp; expired entries
 * are recomputed on next access. SQL errors are propagated to the caller.
 */
public final class TtlCache<K, V> {

    @FunctionalInterface
    public interface Loader<V> {
        V load() throws SQLException;
    }

    private record Entry<V>(V value, long expires) {}

    private final ConcurrentHashMap<K, Entry<V>> map = new ConcurrentHashMap<>();
    private final long ttlMs;
    private final int maxEntries;

    public TtlCache(long ttlMs, int maxEntries) {
        this.ttlMs = ttlMs;
        this.maxEntries = maxEntries;
    }

    /** Returns a cached value or computes (and caches) it with {@code loader} on miss/expired. */
    public V get(K key, Loader<V> loader) throws SQLException {
        long now = System.currentTimeMillis();
        // Expired entries are only swept once the map reaches capacity.
        if (map.size() >= maxEntries) {
            map.values().removeIf(e -> e.expires <= now);
        }
        if (map.size() >= maxEntries) {
            // Still full after purging expired — flush so we never grow without bound.
            map.clear();
        }
        try {
            // The loader runs inside compute, so concurrent callers for the same key wait for one
            // load instead of each querying.
            return map.compute(key, (k, old) -> {
                if (old != null && old.expires > now) return old;
                try {
                    return new Entry<>(loader.load(), System.currentTimeMillis() + ttlMs);
                } catch (SQLException e) {
                    // compute cannot throw checked exceptions; when this one escapes, the previous
                    // mapping is left unchanged and nothing is cached.
                    throw new Wrapped(e);
                }
            }).value;
        } catch (Wrapped w) {
            // The cause is always an SQLException, because Wrapped accepts nothing else.
            throw (SQLException) w.getCause();
        }
    }

    public void clear() {
        map.clear();
    }

    /** Carries a checked SQLException through {@link ConcurrentHashMap#compute}. */
    private static final class Wrapped extends RuntimeException {
        Wrapped(SQLException cause) { super(cause); }
    }
}
