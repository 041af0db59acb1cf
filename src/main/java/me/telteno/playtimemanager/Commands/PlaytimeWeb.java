/*
 * Handles the dashboard account command. After the permission check it requires the plugin's web
 * server to exist, then dispatches on the first argument, case-insensitively. Creating, removing
 * and listing accounts go through the WebUsers store, while listing and revoking sessions go
 * through WebAuth. Successful password changes and removals also revoke that user's sessions and
 * are logged to the console. An IOException thrown in any subcommand is logged as an accounts-file
 * save failure and reported to the sender. Tab completion offers subcommand names and, for
 * removeuser and logout, the existing account names.
 */
package me.telteno.playtimemanager.Commands;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import me.telteno.playtimemanager.PlayTimeManager;
import me.telteno.playtimemanager.Utils;
import me.telteno.playtimemanager.Web.WebAuth;
import me.telteno.playtimemanager.Web.WebServer;
import me.telteno.playtimemanager.Web.WebUsers;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.jetbrains.annotations.NotNull;

/**
 * Manages the dashboard accounts. adduser creates the account or, if it
 * already exists, changes its password.
 */
public class PlaytimeWeb implements TabExecutor {

    /**
     * Shown when no subcommand is given or the subcommand is unknown.
     */
    private static final String USAGE = "<adduser <name> [password] | removeuser <name> | users | sessions | logout [name]>";

    private final PlayTimeManager plugin = PlayTimeManager.getInstance();

    private void msg(CommandSender s, String text) {
        s.sendMessage(Utils.parseColors(Utils.withPrefix(text)));
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("playtime.web")) {
            msg(sender, "You don't have the permission to execute this command!");
            // Returning false makes Bukkit also send the command's usage text from the plugin
            // description.
            return false;
        }

        WebServer web = plugin.getWebServer();
        // A null server means the dashboard is disabled; true is returned so Bukkit adds no usage
        // text of its own.
        if (web == null) {
            msg(sender, "The web dashboard is disabled. Set &eweb.enabled: true&7 in config.yml and restart.");
            return true;
        }
        WebAuth auth = web.getAuth();
        WebUsers users = auth.getUsers();

        if (args.length == 0) {
            msg(sender, "Usage: &e/" + label + " " + USAGE);
            return true;
        }

        try {
            switch (args[0].toLowerCase()) {
                case "adduser" -> {
                    if (args.length < 2) {
                        msg(sender, "Usage: &e/" + label + " adduser <name> [password]");
                        return true;
                    }
                    String name = args[1];
                    if (!WebUsers.validName(name)) {
                        msg(sender, "&cInvalid name: use 1-32 letters, digits, &e_ . -");
                        return true;
                    }
                    // A password is generated only when the third argument is absent; any
                    // arguments after it are ignored.
                    boolean generated = args.length < 3;
                    String password = generated ? users.generatePassword() : args[2];
                    // Read before set so the reply can tell a new account from a password change.
                    boolean existed = users.exists(name);
                    // A false result is reported to the sender as a password shorter than 8
                    // characters.
                    if (!users.set(name, password)) {
                        msg(sender, "&cThe password must be at least 8 characters.");
                        return true;
                    }
                    auth.logoutUser(name); // a new password revokes the old sessions
                    // A generated password is echoed to the sender once, here; a typed one is
                    // never echoed, and the console log line carries no password either way.
                    msg(sender, (existed ? "&aPassword changed" : "&aAccount created") + "&7 for &e" + name
                            + (generated ? "&7. Password: &e" + password + "&7 (shown only now)" : "&7."));
                    plugin.getLogger().info("[Web] " + sender.getName()
                            + (existed ? " changed the password of " : " created the account ") + name);
                }
                case "removeuser" -> {
                    if (args.length < 2) {
                        msg(sender, "Usage: &e/" + label + " removeuser <name>");
                        return true;
                    }
                    // Sessions are revoked only when the account was actually removed.
                    if (users.remove(args[1])) {
                        auth.logoutUser(args[1]);
                        msg(sender, "&aAccount removed&7: &e" + args[1]);
                        plugin.getLogger().info("[Web] " + sender.getName() + " removed the account " + args[1]);
                    } else {
                        msg(sender, "&cNo such account.");
                    }
                }
                case "users" -> {
                    List<String> names = users.names();
                    msg(sender, names.isEmpty()
                            ? "No dashboard accounts. Create one with &e/" + label + " adduser <name>"
                            : "Dashboard accounts (&e" + names.size() + "&7): &e" + String.join("&7, &e", names));
                }
                case "sessions" -> {
                    List<WebAuth.Session> list = auth.activeSessions();
                    if (list.isEmpty()) {
                        msg(sender, "No active web sessions.");
                        return true;
                    }
                    msg(sender, "Active web sessions: &e" + list.size());
                    // Every session age is measured against this one timestamp, and toMinutes
                    // truncates, so 119 seconds reads as 1 min.
                    long now = System.currentTimeMillis();
                    for (WebAuth.Session s : list) {
                        msg(sender, "&7- &e" + s.user() + "&7 from &e" + s.ip()
                                + "&7, opened " + Duration.ofMillis(now - s.created()).toMinutes() + " min ago");
                    }
                }
                case "logout" -> {
                    // The name is not checked against existing accounts, and the confirmation is
                    // sent either way.
                    if (args.length >= 2) {
                        auth.logoutUser(args[1]);
                        msg(sender, "Sessions of &e" + args[1] + "&7 revoked.");
                    } else {
                        auth.logoutAll();
                        msg(sender, "All web sessions have been revoked.");
                    }
                }
                default -> msg(sender, "Usage: &e/" + label + " " + USAGE);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[Web] Could not save the accounts file: " + e.getMessage());
            msg(sender, "&cCould not save the accounts file, see the console.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("playtime.web")) {
            return List.of();
        }
        if (args.length == 1) {
            return List.of("adduser", "removeuser", "users", "sessions", "logout");
        }
        WebServer web = plugin.getWebServer();
        // Account names are offered only while the web server exists, matching the subcommand
        // case-insensitively as onCommand does.
        if (args.length == 2 && web != null
                && List.of("removeuser", "logout").contains(args[0].toLowerCase())) {
            return web.getAuth().getUsers().names();
        }
        return List.of();
    }
}
