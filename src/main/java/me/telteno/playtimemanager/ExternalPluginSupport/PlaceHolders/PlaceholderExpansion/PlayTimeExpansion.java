/*
 * PlaceholderAPI expansion registered under "ptm" that passes each request to the first handler
 * whose canHandle accepts the params. The cache, format and handler list are built once per
 * expansion. The single rolling-window handler shares the journal cache held here, which shutdown
 * stops when the plugin disables.
 */
package me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.telteno.playtimemanager.Customizations.PlaytimeFormats.PlaytimeFormat;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Handlers.PlaceholderHandler;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Handlers.RollingWindowHandler;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils.JournalPlaceholderCache;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils.PlaceholderUtils;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.Utils.UserResolver;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/** The expansion that PlaceholderAPI calls for %ptm_...% placeholders. */
public class PlayTimeExpansion extends PlaceholderExpansion {

    private final JournalPlaceholderCache cache = new JournalPlaceholderCache();
    /**
     * Read once when the expansion is built, so a later change to playtime-format is seen only by
     * a new expansion.
     */
    private final PlaytimeFormat format = PlaytimeFormat.configured();
    private final List<PlaceholderHandler> handlers =
            List.of(new RollingWindowHandler(new UserResolver(), new PlaceholderUtils(), cache));

    @Override
    public @NotNull String getIdentifier() {
        return "ptm";
    }

    @Override
    public @NotNull String getAuthor() {
        return "telteno";
    }

    @Override
    public @NotNull String getVersion() {
        return "4.0.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        for (PlaceholderHandler handler : handlers) {
            if (handler.canHandle(params)) {
                return handler.handle(params, player, format);
            }
        }
        // Null leaves the placeholder text as it was when no handler accepts the params.
        return null;
    }

    /** Stops the journal cache's loader thread. */
    public void shutdown() {
        cache.shutdown();
    }
}
