/*
 * Checks the tick conversions in Utils, at 20 ticks a second, and the stripping of colour codes.
 */
package me.telteno.playtimemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.telteno.playtimemanager.Customizations.PlaytimeFormats.PlaytimeFormat;

import org.junit.jupiter.api.Test;

class UtilsTest {

    private static final long TICKS_PER_HOUR = 72_000L;

    @Test
    void playtimeFormatsLeaveOutZeroPartsAndCarryIntoTheLargestUnit() {
        PlaytimeFormat full = new PlaytimeFormat("{d}d {h}h {m}m {s}s");
        // 26 h + 100 ticks is 1 d, 2 h, 0 m and 5 s, and the zero minutes are left out.
        assertEquals("1d 2h 5s", Utils.ticksToFormattedPlaytime(26 * TICKS_PER_HOUR + 100, full));
        // 19 ticks is under a second, so the all-zero result keeps the smallest unit.
        assertEquals("0s", Utils.ticksToFormattedPlaytime(19, full));
        // Without {d} in the format, the two days carry into 48 hours.
        assertEquals("48 hours 30 min", Utils.ticksToFormattedPlaytime(
                48 * TICKS_PER_HOUR + 36_000, new PlaytimeFormat("{h} hours {m} min")));
        PlaytimeFormat spaced = new PlaytimeFormat("{h} hours {m} minutes");
        // 36000 ticks is 30 minutes; the zero hours are dropped together with their ' hours' text.
        assertEquals("30 minutes", Utils.ticksToFormattedPlaytime(36_000, spaced));
        assertEquals("2 hours", Utils.ticksToFormattedPlaytime(2 * TICKS_PER_HOUR, spaced));
        assertEquals("0 minutes", Utils.ticksToFormattedPlaytime(0, spaced));
    }

    @Test
    void timeUnitsCountWholeUnits() {
        // One tick short of two hours counts as 1, because units are whole and rounded down.
        assertEquals(1, Utils.ticksToTimeUnit(2 * TICKS_PER_HOUR - 1, "h"));
        // Exactly three whole 'mc' units fit in the 72,000 ticks of an hour.
        assertEquals(3, Utils.ticksToTimeUnit(TICKS_PER_HOUR, "mc"));
        assertEquals(7200, Utils.ticksToTimeUnit(2 * TICKS_PER_HOUR, "s"));
        // Fifteen days hold two whole weeks.
        assertEquals(2, Utils.ticksToTimeUnit(15 * 24 * TICKS_PER_HOUR, "w"));
    }

    @Test
    void stripColorRemovesLegacyCodes() {
        // Both & and § codes are removed, bold and reset included.
        assertEquals("Goal done!", Utils.stripColor("&aGoal &l\u00a7edone&r!"));
    }
}
