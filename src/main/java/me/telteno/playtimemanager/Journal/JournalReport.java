/*
 * Turns a player's journal rows into totals for a time window: session count, online, vanish and
 * AFK time, AFK time spent while vanished, and the goal and reward events. build and buildAll
 * fetch rows from JournalDAO and pass them to compute. compute clips sessions to the window and
 * clips each AFK or vanish interval to both the window and its own session, matched by login time.
 * It then sums the interval lengths and measures where AFK and vanish intervals overlap. Times are
 * differences of the stored values, in milliseconds for journals written with
 * System.currentTimeMillis.
 */
package me.telteno.playtimemanager.Journal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.telteno.playtimemanager.Database.DAOs.JournalDAO;
import me.telteno.playtimemanager.Database.DAOs.JournalDAO.Event;
import me.telteno.playtimemanager.Database.DAOs.JournalDAO.Interval;

public record JournalReport(int sessions,
                            long online,
                            long vanish,
                            long afk,
                            long afkWhileVanished,
                            List<JournalDAO.Event> goals,
                            List<JournalDAO.Event> rewards) {

    /** Online time excluding the vanished time. */
    public long onlineVisible() {
        // For example, online 3,600,000 and vanish 600,000 give 3,000,000.
        return online - vanish;
    }

    /** AFK time while not vanished. */
    public long afkVisible() {
        return afk - afkWhileVanished;
    }

    /** Builds the report for a player, clipped to the given time range. */
    public static JournalReport build(JournalDAO dao, String uuid, long from, long to) {
        return compute(dao.getSessions(uuid, from, to),
                dao.getAfkIntervals(uuid, from, to),
                dao.getVanishIntervals(uuid, from, to),
                dao.getCompletedGoals(uuid, from, to),
                dao.getReceivedRewards(uuid, from, to),
                from, to);
    }

    /** Same report computation as build() for every player, without goals and rewards. */
    public static Map<String, JournalReport> buildAll(JournalDAO dao, long from, long to) {
        // Only players with a session row in the window get a report; AFK or vanish rows for any
        // other uuid are dropped.
        Map<String, List<Interval>> sessions = dao.getAllSessions(from, to);
        Map<String, List<Interval>> afk = dao.getAllAfkIntervals(from, to);
        Map<String, List<Interval>> vanish = dao.getAllVanishIntervals(from, to);
        Map<String, JournalReport> result = new HashMap<>();
        for (Map.Entry<String, List<Interval>> entry : sessions.entrySet()) {
            String uuid = entry.getKey();
            result.put(uuid, compute(entry.getValue(),
                    afk.getOrDefault(uuid, List.of()),
                    vanish.getOrDefault(uuid, List.of()),
                    List.of(), List.of(), from, to));
        }
        return result;
    }

    private static JournalReport compute(List<Interval> rawSessions,
                                         List<Interval> rawAfk,
                                         List<Interval> rawVanish,
                                         List<Event> goals,
                                         List<Event> rewards,
                                         long from, long to) {
        // clip to the time range
        List<Interval> sessions = clampToRange(rawSessions, from, to);
        // Built from the unclipped sessions, so each AFK or vanish interval is bounded by its
        // session's full extent and then, separately, by the window; a duplicate login keeps the
        // last session.
        Map<Long, Interval> sessionByLogin = new HashMap<>();
        for (Interval s : rawSessions) {
            sessionByLogin.put(s.sessionLogin(), s);
        }
        List<Interval> afk = clampToSessions(rawAfk, sessionByLogin, from, to);
        List<Interval> vanish = clampToSessions(rawVanish, sessionByLogin, from, to);
        return new JournalReport(sessions.size(), total(sessions), total(vanish), total(afk),
                overlap(afk, vanish), goals, rewards);
    }

    /** Clips the intervals to the time range. */
    private static List<Interval> clampToRange(List<Interval> intervals, long from, long to) {
        List<Interval> result = new ArrayList<>();
        for (Interval i : intervals) {
            long start = Math.max(i.start(), from);
            long end = Math.min(i.end(), to);
            // Drops intervals outside the window and zero-length ones. For example, a session from
            // 100 to 500 in a window from 300 to 1000 becomes 300 to 500.
            if (end > start) {
                result.add(new Interval(i.sessionLogin(), start, end));
            }
        }
        return result;
    }

    /**
     * Clips the AFK/vanish intervals both to the time range and to the
     * bounds of their session.
     */
    private static List<Interval> clampToSessions(List<Interval> intervals, Map<Long, Interval> sessions,
                                                  long from, long to) {
        List<Interval> result = new ArrayList<>();
        for (Interval i : intervals) {
            Interval s = sessions.get(i.sessionLogin());
            // An interval whose session is missing is skipped and counts toward no total.
            if (s == null) {
                continue; // no matching session: skipped
            }
            // For example, AFK 50 to 700 in session 100 to 500, with a window from 300 to 1000,
            // becomes 300 to 500.
            long start = Math.max(Math.max(i.start(), s.start()), from);
            long end = Math.min(Math.min(i.end(), s.end()), to);
            if (end > start) {
                result.add(new Interval(i.sessionLogin(), start, end));
            }
        }
        return result;
    }

    private static long total(List<Interval> intervals) {
        long sum = 0;
        for (Interval i : intervals) {
            sum += i.end() - i.start();
        }
        return sum;
    }

    /** Shared time between two sorted lists of non-overlapping intervals. */
    private static long overlap(List<Interval> a, List<Interval> b) {
        long sum = 0;
        int i = 0;
        int j = 0;
        // Two-pointer walk: the interval that ends first can overlap nothing later in the other
        // list, so its pointer advances. With a = [0,10],[20,30] and b = [5,25], this adds 5 (5 to
        // 10), then 5 (20 to 25), for a sum of 10.
        while (i < a.size() && j < b.size()) {
            long start = Math.max(a.get(i).start(), b.get(j).start());
            long end = Math.min(a.get(i).end(), b.get(j).end());
            if (end > start) {
                sum += end - start;
            }
            if (a.get(i).end() < b.get(j).end()) {
                i++;
            } else {
                j++;
            }
        }
        return sum;
    }
}
