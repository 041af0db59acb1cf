package me.telteno.playtimemanager.Customizations.PlaytimeFormats;

import me.telteno.playtimemanager.Configuration;

/**
 * How a playtime is written: a pattern with the tokens {y} {d} {h} {m} {s}, such as
 * "{d}d {h}h {m}m {s}s", applied by Utils.ticksToFormattedPlaytime.
 */
public record PlaytimeFormat(String pattern) {

    /** The playtime-format set in config.yml. */
    public static PlaytimeFormat configured() {
        return new PlaytimeFormat(Configuration.getInstance().getString("playtime-format", "{d}d {h}h {m}m {s}s"));
    }
}
