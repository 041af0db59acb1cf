/*
 * Reports a player's recorded activity over a date range as a paged chat listing. onCommand checks
 * the permission and strips an optional trailing page token. It then parses the from/to range in
 * the server's default zone and looks the player up asynchronously. Once the journal manager's
 * flush future completes, it builds a JournalReport in an async task and format turns it into
 * colour-coded lines. sendPaged slices those lines into pages and sends them on the main thread,
 * with clickable arrows that re-run the same command with a pN token. Tab completion suggests
 * online player names and today's date.
 */
package me.telteno.playtimemanager.Commands;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.telteno.playtimemanager.Customizations.CommandsConfiguration;
import me.telteno.playtimemanager.Database.DAOs.JournalDAO;
import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.Journal.JournalManager;
import me.telteno.playtimemanager.Journal.JournalReport;
import me.telteno.playtimemanager.PlayTimeManager;
import me.telteno.playtimemanager.Users.DBUsersManager;
import me.telteno.playtimemanager.Utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PlaytimeJournal implements CommandExecutor, TabCompleter {

    /**
     * Counts body lines only; the title line is repeated at the top of every page on top of these.
     */
    private static final int LINES_PER_PAGE = 12;
    /**
     * Used only for display; input dates and times are read by the ISO parsers of LocalDate and
     * LocalTime.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final CommandsConfiguration config = CommandsConfiguration.getInstance();
    private final PlayTimeManager plugin = PlayTimeManager.getInstance();
    /**
     * Both range parsing and timestamp display use the JVM default zone, so the same typed date
     * maps to different epoch millis on servers in different zones.
     */
    private final ZoneId zone = ZoneId.systemDefault();

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("playtime.journal")) {
            sender.sendMessage(Utils.parseColors(Utils.withPrefix(config.getString("no-permission"))));
            return false;
        }

        // Trailing page token (pN), accepted at the end of any variant.
        int page = 1;
        // The page token is only looked for when more than three arguments remain, so player, from
        // and to always survive; e.g. {name, date, date, "p3"} gives page 3 and args trimmed to
        // three.
        if (args.length > 3 && isPageArg(args[args.length - 1])) {
            // "p0" parses to 0 and is raised to 1 here.
            page = Math.max(1, parsePage(args[args.length - 1]));
            args = Arrays.copyOf(args, args.length - 1);
        }
        final int requestedPage = page;
        // Built from the trimmed args, so navigation links can append a fresh pN without repeating
        // the old one.
        final String commandBase = "/" + label + " " + String.join(" ", args);

        // parseRange yields null for malformed, missing or surplus tokens, so one usage message
        // covers all of them.
        long[] range = args.length >= 3 ? parseRange(args) : null;
        if (range == null) {
            sender.sendMessage(Utils.parseColors(Utils.withPrefix(
                    "&cUsage: /" + label + " <player> <from: yyyy-MM-dd [HH:mm]> <to: yyyy-MM-dd [HH:mm]> [pN]")));
            return false;
        }
        final long from = range[0];
        final long to = range[1];
        // Equal bounds are rejected as well, so the queried range is never empty.
        if (to <= from) {
            sender.sendMessage(Utils.parseColors(Utils.withPrefix("&cThe end of the period must be after its start")));
            return false;
        }

        // Replies from inside this callback go through sendSync or sendPaged, which schedule the
        // sendMessage calls on the main thread.
        DBUsersManager.getInstance().getUserFromNicknameAsyncWithContext(args[0], "ptjournal command", user -> {
            if (user == null) {
                sendSync(sender, List.of("&cPlayer not found"));
                return;
            }
            // The error argument is ignored, so the report is built once the flush future
            // completes, whether it succeeded or failed; building runs as an async task because it
            // reads through the DAO.
            JournalManager.getInstance().flush().whenComplete((done, error) ->
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        JournalReport report = JournalReport.build(
                                DatabaseHandler.getInstance().getJournalDAO(), user.getUuid(), from, to);
                        sendPaged(sender, format(user.getNickname(), report, from, to), requestedPage, commandBase);
                    })
            );
        });
        return true;
    }

    /**
     * The title must stay the first element, because sendPaged treats lines.get(0) as the per-page
     * header.
     */
    private List<String> format(String nickname, JournalReport r, long from, long to) {
        List<String> lines = new ArrayList<>();
        lines.add("&7Journal of &e" + nickname + "&7 from &e" + formatInstant(from)
                + "&7 to &e" + formatInstant(to));
        lines.add("&7- Sessions: &e" + r.sessions());
        lines.add("&7- Online: &e" + duration(r.online())
                + "&7 (visible: &e" + duration(r.onlineVisible()) + "&7, vanished: &e"
                + duration(r.vanish()) + "&7)");
        lines.add("&7- AFK: &e" + duration(r.afk())
                + "&7 (visible: &e" + duration(r.afkVisible()) + "&7, vanished: &e"
                + duration(r.afkWhileVanished()) + "&7)");
        lines.add("&7- Goals completed: &e" + r.goals().size());
        addEvents(lines, r.goals(), false);
        lines.add("&7- Join streak rewards received: &e" + r.rewards().size());
        addEvents(lines, r.rewards(), true);
        return lines;
    }

    /**
     * Reward labels are read as "id:joins"; e.g. "2:7" becomes "Reward #2 (7 joins)".
     */
    private void addEvents(List<String> lines, List<JournalDAO.Event> events, boolean reward) {
        for (JournalDAO.Event e : events) {
            String name = e.label();
            if (reward) {
                String[] parts = e.label().split(":");
                name = "Reward #" + parts[0] + " (" + parts[1] + " joins)";
            }
            lines.add("&7    * &f" + name + " &8" + formatInstant(e.at()));
        }
    }

    private String duration(long millis) {
        // Converts milliseconds to ticks at 50 ms each; e.g. 60000 ms becomes 1200 ticks, and
        // integer division drops any remainder below one tick.
        return Utils.ticksToFormattedPlaytime(millis / 50L);
    }

    private String formatInstant(long epochMillis) {
        return DATE_TIME.format(Instant.ofEpochMilli(epochMillis).atZone(zone));
    }

    private void sendSync(CommandSender sender, List<String> lines) {
        // Only the title and error lines get the prefix, the same rule sendPaged uses.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (String line : lines) {
                // Only the title and error lines carry the prefix.
                sender.sendMessage(Utils.parseColors(
                        line.startsWith("&7Journal") || line.startsWith("&c") ? Utils.withPrefix(line) : line));
            }
        });
    }

    /**
     * Sends the journal split into pages of {@link #LINES_PER_PAGE} body
     * lines, with clickable [<<] and [>>] navigation, on the main thread.
     */
    private void sendPaged(CommandSender sender, List<String> lines, int page, String commandBase) {
        String title = lines.get(0);
        List<String> body = lines.subList(1, lines.size());
        // Ceiling division: 13 body lines give (13 + 11) / 12 = 2 pages, and an empty body still
        // counts as one page.
        int totalPages = Math.max(1, (body.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        // A page past the end shows the last one; e.g. p9 with 2 pages shows page 2.
        int current = Math.min(page, totalPages);

        int start = (current - 1) * LINES_PER_PAGE;
        List<String> pageLines = new ArrayList<>();
        pageLines.add(title);
        pageLines.addAll(body.subList(start, Math.min(body.size(), start + LINES_PER_PAGE)));

        // Stays null when everything fits on one page, so no footer is sent.
        Component nav = null;
        if (totalPages > 1) {
            // The arrow is clickable only when a neighbouring page exists; otherwise it is grey
            // text with no click action.
            Component prev = current > 1
                    ? Utils.parseColors("&e[<<]").clickEvent(ClickEvent.runCommand(commandBase + " p" + (current - 1)))
                            .hoverEvent(HoverEvent.showText(Utils.parseColors("&7Previous page")))
                    : Utils.parseColors("&8[<<]");
            Component next = current < totalPages
                    ? Utils.parseColors("&e[>>]").clickEvent(ClickEvent.runCommand(commandBase + " p" + (current + 1)))
                            .hoverEvent(HoverEvent.showText(Utils.parseColors("&7Next page")))
                    : Utils.parseColors("&8[>>]");
            nav = prev.append(Utils.parseColors(" &7Page &e" + current + "&7/&e" + totalPages + " "))
                    .append(next);
        }

        // Copied into a final local so the scheduled lambda can capture it.
        final Component footer = nav;
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (String line : pageLines) {
                sender.sendMessage(Utils.parseColors(
                        line.startsWith("&7Journal") || line.startsWith("&c") ? Utils.withPrefix(line) : line));
            }
            if (footer != null) {
                sender.sendMessage(footer);
            }
        });
    }

    private boolean isPageArg(String s) {
        // Requires at least one character after the p and digits only; an overlong number such as
        // p99999999999 still passes here and parsePage turns it into 1.
        return s.length() > 1 && (s.charAt(0) == 'p' || s.charAt(0) == 'P')
                && s.substring(1).chars().allMatch(Character::isDigit);
    }

    private int parsePage(String s) {
        try {
            return Integer.parseInt(s.substring(1));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Parses the arguments after the player name with the grammar
     * {@code <date> [time] <date> [time]}.
     */
    private long[] parseRange(String[] args) {
        try {
            // Index 0 is the player name; i walks the tokens, and a token counts as a time only if
            // it contains a colon.
            int i = 1;
            LocalDate fromDate = LocalDate.parse(args[i++]);
            // A "from" date without a time starts at midnight.
            LocalTime fromTime = LocalTime.MIDNIGHT;
            if (i < args.length && isTime(args[i])) {
                fromTime = LocalTime.parse(args[i++]);
            }
            // Hit when only a from date (and perhaps a time) was given and the "to" date is
            // missing.
            if (i >= args.length) {
                return null;
            }
            LocalDate toDate = LocalDate.parse(args[i++]);
            LocalDateTime toDateTime;
            if (i < args.length && isTime(args[i])) {
                toDateTime = toDate.atTime(LocalTime.parse(args[i++]));
            } else {
                // "to" date without time = inclusive through the end of that day
                toDateTime = toDate.plusDays(1).atStartOfDay();
            }
            // Any tokens left over after the second date and optional time reject the whole range.
            if (i != args.length) {
                return null;
            }
            return new long[]{
                    fromDate.atTime(fromTime).atZone(zone).toInstant().toEpochMilli(),
                    toDateTime.atZone(zone).toInstant().toEpochMilli()
            };
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private boolean isTime(String s) {
        return s.indexOf(':') >= 0;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, @NotNull String[] args) {
        List<String> suggestions = new ArrayList<>();
        if (!sender.hasPermission("playtime.journal")) {
            return suggestions;
        }
        if (args.length == 1) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Matches names by case-insensitive prefix.
                if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    suggestions.add(p.getName());
                }
            }
        } else if (args.length == 2 || args.length == 3) {
            // Positions 2 and 3 may hold a date, so today's date is offered as the only
            // suggestion; later positions get none.
            suggestions.add(LocalDate.now(zone).toString());
        }
        return suggestions;
    }
}
