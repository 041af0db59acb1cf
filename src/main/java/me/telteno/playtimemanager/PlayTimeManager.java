/*
 * Plugin entry point. onEnable loads the settings and the database, upgrades older data, and loads
 * goals and rewards. It then registers the join and quit listener, a repeating async journal
 * heartbeat and two commands, and, when possible, the web dashboard and the PlaceholderAPI
 * expansion. Join and quit events feed both the online-user tracking and the journal sessions.
 * onDisable stops the scheduled tasks, saves the playtime of players still online, shuts down the
 * journal, and then stops the dashboard and the expansion.
 */
package me.telteno.playtimemanager;

import java.io.File;
import java.util.logging.Level;

import me.telteno.playtimemanager.Commands.PlaytimeJournal;
import me.telteno.playtimemanager.Commands.PlaytimeWeb;
import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.ExternalPluginSupport.PlaceHolders.PlaceholderExpansion.PlayTimeExpansion;
import me.telteno.playtimemanager.Goals.GoalsManager;
import me.telteno.playtimemanager.JoinStreaks.ManagingClasses.RewardRegistry;
import me.telteno.playtimemanager.Journal.JournalManager;
import me.telteno.playtimemanager.Updates.Version366to400Updater;
import me.telteno.playtimemanager.Users.OnlineUsersManager;
import me.telteno.playtimemanager.Web.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin's main class: loads the settings and the database, then wires the journal, commands, dashboard and placeholders. */
public class PlayTimeManager extends JavaPlugin implements Listener {

    /** How often the open journal sessions are checkpointed: one minute. */
    private static final long HEARTBEAT_TICKS = 1200L;

    /**
     * Set first in onEnable, because the managers called below reach the plugin through
     * getInstance.
     */
    private static PlayTimeManager instance;

    private Configuration configuration;
    private WebServer webServer;
    private PlayTimeExpansion expansion;

    public static PlayTimeManager getInstance() {
        return instance;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /** The dashboard, or null while it is disabled or could not start. */
    public WebServer getWebServer() {
        return webServer;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Checked before the configuration is loaded; a fresh install without config.yml skips the
        // upgrade below.
        boolean existingInstall = new File(getDataFolder(), "config.yml").exists();
        configuration = new Configuration(this);
        DatabaseHandler.getInstance().load();
        // A config without a 4.x config-version was written by a version before 4.0.0.
        if (existingInstall && configuration.getString("config-version", "0").compareTo("4") < 0) {
            getLogger().info("Upgrading the data of a version before 4.0.0");
            new Version366to400Updater().performUpgrade();
        }
        GoalsManager.getInstance().load();
        RewardRegistry.getInstance().load();

        Bukkit.getPluginManager().registerEvents(this, this);
        // HEARTBEAT_TICKS is both the first delay and the period: at 20 ticks a second, the first
        // heartbeat comes after one minute and then one follows every minute, off the main thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                () -> JournalManager.getInstance().heartbeat(), HEARTBEAT_TICKS, HEARTBEAT_TICKS);
        register(getCommand("ptjournal"), new PlaytimeJournal());
        register(getCommand("ptweb"), new PlaytimeWeb());

        if (configuration.getBoolean("web.enabled", false)) {
            try {
                // webServer is assigned only after start succeeds, so a failed start leaves it
                // null, as getWebServer documents, and onDisable has nothing to stop.
                WebServer server = new WebServer(this);
                server.start();
                webServer = server;
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "Could not start the web dashboard", e);
            }
        }
        // The expansion is created only when PlaceholderAPI is installed; otherwise the field
        // stays null and onDisable skips it.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            expansion = new PlayTimeExpansion();
            expansion.register();
        }
    }

    @Override
    public void onDisable() {
        // Cancelling first means no new heartbeat or other task of this plugin starts while the
        // sessions are being closed.
        Bukkit.getScheduler().cancelTasks(this);
        // The server disables its plugins before it drops its players, so no quit reaches us for them.
        Bukkit.getOnlinePlayers().forEach(player -> OnlineUsersManager.getInstance().removeOnlineUser(player, true));
        JournalManager.getInstance().shutdown();
        if (webServer != null) {
            webServer.stop();
            // Cleared so that a second disable does not stop the server again.
            webServer = null;
        }
        if (expansion != null) {
            expansion.shutdown();
            expansion = null;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // On join, the user is tracked first and the journal session opened second; quit closes
        // the session first and then removes the user.
        OnlineUsersManager.getInstance().addOnlineUser(player);
        JournalManager.getInstance().openSession(player.getUniqueId().toString());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        JournalManager.getInstance().closeSession(player.getUniqueId().toString());
        OnlineUsersManager.getInstance().removeOnlineUser(player);
    }

    /**
     * The type bound means a single handler object must serve as both the executor and the tab
     * completer.
     */
    private <T extends CommandExecutor & TabCompleter> void register(PluginCommand command, T handler) {
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }
}
