package me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils;

/** Small helpers shared by the placeholder handlers. */
public class PlaceholderUtils {

    /** The text shown in place of a value that can't be given. */
    public String error(String text) {
        return text;
    }

    public boolean isInt(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
