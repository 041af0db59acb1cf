/*
 * Turns placeholder parameter strings into rolling-window playtime values or leaderboard entries.
 * parse splits a string into a metric, a top flag, a window, an optional unit and a target. handle
 * then reads either a per-player Stats entry or a Top board from the shared
 * JournalPlaceholderCache. canHandle and handle each call parse, so they accept exactly the same
 * strings. While the cache has no value yet, or a player can't be resolved, an error string from
 * PlaceholderUtils is returned instead of a value.
 */
package me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Handlers;

import java.util.List;
import java.util.Locale;

import me.telteno.playtimemanager.Customizations.PlaytimeFormats.PlaytimeFormat;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils.JournalPlaceholderCache;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils.PlaceholderUtils;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils.RollingWindow;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils.UserResolver;
import me.telteno.playtimemanager.Users.DBUser;
import me.telteno.playtimemanager.Users.OnlineUsersManager;
import me.telteno.playtimemanager.Utils;

import org.bukkit.OfflinePlayer;

/**
 * Handles rolling-window and leaderboard placeholders:
 *
 * <pre>
 *   playtime_last7d[_&lt;unit&gt;][_&lt;player&gt;]     / afk_playtime_last7d[_&lt;unit&gt;][_&lt;player&gt;]
 *   playtime_top_last7d[_&lt;unit&gt;]_N          / afk_playtime_top_last7d[_&lt;unit&gt;]_N
 *   nickname_top_last7d_N                    (rolling-window leaderboard)
 * </pre>
 *
 * Per-player reports are derived from the journal.
 */
public class RollingWindowHandler implements PlaceholderHandler {

    /**
     * NICKNAME is only produced by the nickname_top_ prefix, so it always comes with top set.
     */
    private enum Metric { PLAYTIME, AFK_PLAYTIME, NICKNAME }

    /** Optional trailing time unit accepted by formatted playtime placeholders. */
    private static final String[] UNITS = {"s", "m", "h", "d", "w", "mo", "y", "mc"};

    private final UserResolver resolver;
    private final PlaceholderUtils utils;
    private final JournalPlaceholderCache cache;
    /**
     * Looked up once when the handler is built.
     */
    private final OnlineUsersManager onlineUsersManager = OnlineUsersManager.getInstance();

    public RollingWindowHandler(UserResolver resolver, PlaceholderUtils utils, JournalPlaceholderCache cache) {
        this.resolver = resolver;
        this.utils = utils;
        this.cache = cache;
    }

    @Override
    public boolean canHandle(String params) { return parse(params) != null; }

    @Override
    public String handle(String params, OfflinePlayer player, PlaytimeFormat format) {
        Request request = parse(params);
        if (request == null) return null;

        if (request.top()) return handleTop(request, format);

        String uuid;
        // With no target the viewing player is used; a null player gives the same "Loading..."
        // result as a user that isn't loaded.
        if (request.target() == null) {
            DBUser self = player == null ? null : onlineUsersManager.getEffectiveUser(player.getName());
            if (self == null) return utils.error("Loading...");
            uuid = self.getUuid();
        } else {
            DBUser user = resolver.resolve(request.target());
            // LOADING and NOT_FOUND are sentinel instances, compared by identity.
            if (user == DBUser.LOADING) return utils.error("Loading...");
            if (user == DBUser.NOT_FOUND) return utils.error("Player not found in db");
            uuid = user.getUuid();
        }

        // Returns null until the cache's first background load for this uuid and window length
        // finishes.
        JournalPlaceholderCache.Stats stats = cache.user(uuid, request.window().millis());
        if (stats == null) return utils.error("Loading...");
        // Only PLAYTIME or AFK_PLAYTIME reach here, because NICKNAME always takes the top branch.
        return format(request.metric() == Metric.AFK_PLAYTIME ? stats.afk() : stats.online(), request.unit(), format);
    }

    private String handleTop(Request request, PlaytimeFormat format) {
        // For top queries the target holds the rank, e.g. playtime_top_last7d_h_3 gives unit "h"
        // and target "3".
        if (request.target() == null || !utils.isInt(request.target())) return utils.error("wrong top position?");
        int rank = Integer.parseInt(request.target());

        JournalPlaceholderCache.Top top = cache.top(request.window().millis());
        if (top == null) return utils.error("Loading...");
        // Nickname boards are ranked by online time.
        List<JournalPlaceholderCache.Ranked> list =
                request.metric() == Metric.AFK_PLAYTIME ? top.byAfk() : top.byOnline();
        // The board may be shorter than 100 when few players have time in the window, so ranks
        // past its end are rejected.
        if (rank < 1 || rank > list.size()) return utils.error("wrong top position?");
        JournalPlaceholderCache.Ranked entry = list.get(rank - 1);
        return switch (request.metric()) {
            case PLAYTIME -> format(entry.online(), request.unit(), format);
            case AFK_PLAYTIME -> format(entry.afk(), request.unit(), format);
            case NICKNAME -> entry.nickname();
        };
    }

    private String format(long millis, String unit, PlaytimeFormat format) {
        // 20 ticks per second: 7,300 ms becomes 146 ticks, and any remainder below 50 ms is
        // dropped.
        long ticks = millis / 50;
        return unit == null
                ? Utils.ticksToFormattedPlaytime(ticks, format)
                : String.valueOf(Utils.ticksToTimeUnit(ticks, unit));
    }

    // ---------------------------------------------------------------------
    // Parsing
    // ---------------------------------------------------------------------

    private Request parse(String params) {
        Metric metric;
        String rest;
        // Prefix checks ignore case; the length argument equals the literal's length.
        if (params.regionMatches(true, 0, "afk_playtime_", 0, 13)) {
            metric = Metric.AFK_PLAYTIME;
            rest = params.substring(13);
        } else if (params.regionMatches(true, 0, "playtime_", 0, 9)) {
            metric = Metric.PLAYTIME;
            rest = params.substring(9);
        } else if (params.regionMatches(true, 0, "nickname_top_", 0, 13)) {
            metric = Metric.NICKNAME;
            rest = params.substring(13);
        } else return null;

        // Optional top_ (nickname_top_last<W>_N is always a top query).
        boolean top = metric == Metric.NICKNAME;
        // For nickname queries, top_ was already consumed as part of the prefix.
        if (metric != Metric.NICKNAME && rest.regionMatches(true, 0, "top_", 0, 4)) {
            top = true;
            rest = rest.substring(4);
        }

        // First token is the window; the tail is an optional time unit followed by a player or rank.
        int sep = rest.indexOf('_');
        // E.g. "last7d_h_Steve" gives window token "last7d" and tail "h_Steve".
        RollingWindow window = RollingWindow.parse(sep < 0 ? rest : rest.substring(0, sep));
        if (window == null) return null;
        String tail = sep < 0 ? "" : rest.substring(sep + 1);

        String unit = null;
        // Without a unit match, the whole tail is the target, keeping its original case.
        String target = tail.isEmpty() ? null : tail;
        if (metric != Metric.NICKNAME) {
            String lower = tail.toLowerCase(Locale.ROOT);
            // A tail equal to a unit, such as "d", is read as a unit rather than as a player name.
            for (String u : UNITS) {
                if (lower.equals(u)) {
                    unit = u;
                    target = null;
                    break;
                }
                if (lower.startsWith(u + "_")) {
                    unit = u;
                    target = tail.substring(u.length() + 1);
                    break;
                }
            }
        }
        // Nickname requests never carry a unit.
        return new Request(metric, top, window, unit, target);
    }

    private record Request(Metric metric, boolean top, RollingWindow window, String unit, String target) {}
}
