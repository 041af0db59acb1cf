/*
 * Reads one goal's section of goals.yml into fixed fields, turning the required time into ticks
 * and the check interval into either a Quartz cron or a number of seconds. The constructor throws
 * when a time or cron text can't be parsed. getNextSchedule uses whichever interval form was
 * parsed to give the next check time and a readable description.
 */
package me.telteno.playtimemanager.Goals;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.cronutils.descriptor.CronDescriptor;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import me.telteno.playtimemanager.Configuration;

/** One goal as configured in goals.yml. */
public class Goal {

    /**
     * Quartz cron includes a seconds field, as in "0 0 12 * * ?" for noon every day.
     */
    private static final CronParser CRON = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    /**
     * One or more number-and-unit parts with optional spaces, such as "1h 30m", "90s" or "1d2h";
     * the units are lowercase only.
     */
    private static final String DURATION = "(\\s*\\d+\\s*[smhd])+\\s*";
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([smhd])");

    private final String name;
    private final boolean active, repeatable, perPlayerCheck, offlineRewards;
    private final Requirements requirements;
    private final List<String> rewardCommands, rewardPermissions;
    private final String goalMessage, goalSound, checkInterval;
    /** Null when the check interval is a plain time. */
    private final Cron cron;
    /**
     * Stays 0 when the interval is a cron or is not set.
     */
    private final long intervalSeconds;

    /** Throws when a value can't be read. */
    Goal(String name, Configuration c) {
        this.name = name;
        active = c.getBoolean("active", true);
        repeatable = c.getBoolean("repeatable", false);
        perPlayerCheck = c.getBoolean("per-player-check", false);
        offlineRewards = c.getBoolean("offline-rewards", false);
        String time = c.getString("requirements.time", null);
        // Seconds times 20 gives ticks: "1h 30m" is 5400 s, or 108000 ticks. With no time set the
        // requirement is Long.MAX_VALUE.
        requirements = new Requirements(time == null ? Long.MAX_VALUE : seconds(time) * 20,
                c.getStringList("requirements.permissions", List.of()),
                c.getStringList("requirements.placeholders", List.of()));
        rewardCommands = c.getStringList("reward-commands", List.of());
        rewardPermissions = c.getStringList("reward-permissions", List.of());
        goalMessage = c.getString("message", null);
        goalSound = c.getString("sound", null);
        checkInterval = c.getString("check-every", null);
        // Text matching DURATION is a plain interval; anything else is parsed as cron, and parse
        // throws on text such as "5x".
        cron = checkInterval == null || checkInterval.matches(DURATION) ? null : CRON.parse(checkInterval);
        intervalSeconds = checkInterval == null || cron != null ? 0 : seconds(checkInterval);
    }

    public static final class Requirements {
        private final long time;
        private final List<String> permissions, placeholderConditions;

        private Requirements(long time, List<String> permissions, List<String> placeholderConditions) {
            this.time = time;
            this.permissions = permissions;
            this.placeholderConditions = placeholderConditions;
        }

        /** Required playtime in ticks, Long.MAX_VALUE when none is set. */
        public long getTime() {
            return time;
        }

        public List<String> getPermissions() {
            return permissions;
        }

        public List<String> getPlaceholderConditions() {
            return placeholderConditions;
        }
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public boolean isPerPlayerCheck() {
        return perPlayerCheck;
    }

    public boolean areOfflineRewardsEnabled() {
        return offlineRewards;
    }

    public Requirements getRequirements() {
        return requirements;
    }

    public List<String> getRewardCommands() {
        return rewardCommands;
    }

    public List<String> getRewardPermissions() {
        return rewardPermissions;
    }

    public String getGoalMessage() {
        return goalMessage;
    }

    public String getGoalSound() {
        return goalSound;
    }

    public String getCompletionCheckInterval() {
        return checkInterval;
    }

    public boolean isUsingCronExpression() {
        return cron != null;
    }

    /** "nextCheck" (Date) and "timeCheckToText"; empty when no check interval is set. */
    public Map<String, Object> getNextSchedule() {
        if (checkInterval == null) return Map.of();
        ZonedDateTime now = ZonedDateTime.now();
        if (cron != null) {
            // orElseThrow throws NoSuchElementException when the cron has no future run.
            ZonedDateTime next = ExecutionTime.forCron(cron).nextExecution(now).orElseThrow();
            return Map.of("nextCheck", Date.from(next.toInstant()),
                    "timeCheckToText", CronDescriptor.instance(Locale.ENGLISH).describe(cron));
        }
        // For 5430 seconds this yields "every 1 hour 30 minutes 30 seconds"; zero units are
        // skipped.
        StringJoiner text = new StringJoiner(" ", "every ", "");
        long s = intervalSeconds;
        long[] sizes = {86400, 3600, 60, 1};
        String[] units = {"day", "hour", "minute", "second"};
        for (int i = 0; i < sizes.length; i++) {
            long n = s / sizes[i];
            s %= sizes[i];
            if (n > 0) text.add(n + " " + units[i] + (n == 1 ? "" : "s"));
        }
        // The next check is now plus the interval, counted from the call and not from the previous
        // check.
        return Map.of("nextCheck", Date.from(now.plusSeconds(intervalSeconds).toInstant()),
                "timeCheckToText", text.toString());
    }

    /** A time such as "1h 30m" (units s m h d) in seconds. */
    private static long seconds(String text) {
        // The whole text must be a time, so "1h abc" is rejected before any part is added.
        if (!text.matches(DURATION)) throw new IllegalArgumentException("not a time: " + text);
        long s = 0;
        Matcher mt = PART.matcher(text);
        while (mt.find()) {
            // "1h 30m" sums 1×3600 + 30×60 = 5400; repeated units add up, so "1m 1m" is 120.
            s += Long.parseLong(mt.group(1)) * switch (mt.group(2)) {
                case "m" -> 60;
                case "h" -> 3600;
                case "d" -> 86400;
                default -> 1;
            };
        }
        return s;
    }
}
