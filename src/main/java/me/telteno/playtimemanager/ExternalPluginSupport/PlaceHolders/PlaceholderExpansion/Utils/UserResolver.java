package me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.telteno.playtimemanager.Users.DBUser;
import me.telteno.playtimemanager.Users.DBUsersManager;

/**
 * Resolves a nickname named in a placeholder to its user. The lookup runs off the main thread, so a
 * render answers DBUser.LOADING until it completes; a result is kept for a minute.
 */
public class UserResolver {

    private static final long TTL_MS = 60_000L;

    private record Cached(DBUser user, long at) {}

    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    /** The user, DBUser.LOADING while the lookup runs, or DBUser.NOT_FOUND when no row has the nickname. */
    public DBUser resolve(String nickname) {
        String key = nickname.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Cached cached = cache.get(key);
        if (cached != null && (cached.user() == DBUser.LOADING || now - cached.at() < TTL_MS)) {
            return cached.user();
        }
        cache.put(key, new Cached(DBUser.LOADING, now));
        DBUsersManager.getInstance().getUserFromNicknameAsyncWithContext(nickname, "placeholder", user ->
                cache.put(key, new Cached(user == null ? DBUser.NOT_FOUND : user, System.currentTimeMillis())));
        return DBUser.LOADING;
    }
}
