/*
 * Converts a last<number><unit> token into a window length in milliseconds, returning null for a
 * token that doesn't match, has a zero amount, or overflows a long.
 */
package me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.telteno.playtimemanager.Configuration;

/** A validated rolling window parsed from the {@code last<number><unit>} placeholder token. */
public record RollingWindow(long millis) {
    /**
     * At most nine digits; the match must cover the whole lowercased token.
     */
    private static final Pattern TOKEN = Pattern.compile("last(\\d{1,9})(mo|mc|s|m|h|d|w|y)");

    public static RollingWindow parse(String token) {
        Matcher matcher = TOKEN.matcher(token.toLowerCase(Locale.ROOT));
        if (!matcher.matches()) return null;
        long amount = Long.parseLong(matcher.group(1));
        if (amount == 0) return null;

        long unitMillis = switch (matcher.group(2)) {
            case "s" -> 1_000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            case "w" -> 7 * 86_400_000L;
            // Month length is read from the configuration, default 30 days.
            case "mo" -> Configuration.getInstance().getInt("month-value-in-days", 30) * 86_400_000L;
            case "y" -> 365 * 86_400_000L;
            // "mc" is 20 minutes.
            case "mc" -> 20 * 60_000L;
            default -> 0L;
        };
        try {
            // E.g. last999999999y needs about 3.15e19 ms, which exceeds Long.MAX_VALUE, so
            // multiplyExact throws.
            return new RollingWindow(Math.multiplyExact(amount, unitMillis));
        } catch (ArithmeticException e) {
            // A window too long for a long is rejected too.
            return null;
        }
    }
}
