package me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Handlers;

import me.telteno.playtimemanager.Customizations.PlaytimeFormats.PlaytimeFormat;

import org.bukkit.OfflinePlayer;

/** One family of placeholders: the expansion hands the params to the first handler that can handle them. */
public interface PlaceholderHandler {

    boolean canHandle(String params);

    /** The placeholder's value, or null to leave it as it was. */
    String handle(String params, OfflinePlayer player, PlaytimeFormat format);
}
