package me.telteno.playtimemanager;

import me.telteno.playtimemanager.Customizations.PlaytimeFormats.PlaytimeFormat;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils.RollingWindow;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Shared text helpers: colour codes, the message prefix and playtime formatting. A tick is 50 ms. */
public final class Utils {

    private static final String[] TOKENS = {"{y}", "{d}", "{h}", "{m}", "{s}"};
    private static final long[] TOKEN_SECONDS = {365 * 86_400L, 86_400L, 3_600L, 60L, 1L};

    private Utils() {
    }

    /** Turns legacy {@code &} colour codes into a component. */
    public static Component parseColors(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text == null ? "" : text);
    }

    public static String withPrefix(String text) {
        return Configuration.getInstance().getString("prefix", "&8[&6PTM&8] &7") + text;
    }

    public static String stripColor(String text) {
        return text.replaceAll("(?i)[&\u00a7][0-9a-fk-orx]", "");
    }

    /** Formats with the playtime-format from config.yml. */
    public static String ticksToFormattedPlaytime(long ticks) {
        return ticksToFormattedPlaytime(ticks, PlaytimeFormat.configured());
    }

    /**
     * Fills the format's unit tokens, the largest one first, each taking what the larger ones left.
     * A part is a token with the text that follows it up to the next token; parts worth 0 are left
     * out whole, and when every part is 0 the last one is shown. Text before the first token stays.
     */
    public static String ticksToFormattedPlaytime(long ticks, PlaytimeFormat format) {
        long rest = ticks / 20;
        StringBuilder out = new StringBuilder();
        String last = "";
        boolean empty = true;
        for (String part : format.pattern().split("(?=\\{[ydhms]})")) {
            long value = -1;
            for (int i = 0; i < TOKENS.length; i++) {
                if (part.startsWith(TOKENS[i])) {
                    value = rest / TOKEN_SECONDS[i];
                    rest %= TOKEN_SECONDS[i];
                    part = value + part.substring(TOKENS[i].length());
                    last = part;
                }
            }
            if (value != 0) out.append(part);
            if (value > 0) empty = false;
        }
        return (empty ? out.append(last) : out).toString().stripTrailing();
    }

    /** Whole units (s m h d w mo y mc) in the ticks, with the same unit lengths as the rolling windows. */
    public static long ticksToTimeUnit(long ticks, String unit) {
        return ticks * 50 / RollingWindow.parse("last1" + unit).millis();
    }
}
