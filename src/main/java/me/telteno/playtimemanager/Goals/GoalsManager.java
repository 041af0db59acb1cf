/*
 * Keeps the goals read from goals.yml in a map keyed by goal name, in the order the sections were
 * read. Each load fills a fresh map and only then stores it in the volatile field, so getGoals and
 * getGoal see either the old set or the new one, never a half-filled map. Before the first load,
 * both find nothing.
 */
package me.telteno.playtimemanager.Goals;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import me.telteno.playtimemanager.Configuration;
import me.telteno.playtimemanager.PlayTimeManager;

/** The goals configured in goals.yml, in file order. */
public class GoalsManager {

    private static GoalsManager instance;

    private volatile Map<String, Goal> goals = Map.of();

    private GoalsManager() {
    }

    public static synchronized GoalsManager getInstance() {
        if (instance == null) {
            instance = new GoalsManager();
        }
        return instance;
    }

    /** (Re)reads goals.yml, copied from the jar first when missing. */
    public void load() {
        PlayTimeManager plugin = PlayTimeManager.getInstance();
        Map<String, Goal> read = new LinkedHashMap<>();
        try {
            new Configuration(plugin, "goals.yml").getSections("goals").forEach((name, section) -> {
                try {
                    // A section that can't become a Goal is logged and skipped; the other goals
                    // still load.
                    read.put(name, new Goal(name, section));
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Skipping goal '" + name + "' in goals.yml: " + e.getMessage());
                }
            });
        } catch (RuntimeException e) {
            // When the file itself can't be read, the empty map is still stored below, so goals
            // loaded earlier are dropped.
            plugin.getLogger().log(Level.WARNING, "Could not read goals.yml", e);
        }
        goals = read;
    }

    public Collection<Goal> getGoals() {
        // A view of the map held at the time of the call; a later load replaces the map, so a
        // collection got earlier keeps showing the old goals.
        return goals.values();
    }

    /** Null when no goal of that name is configured. */
    public Goal getGoal(String name) {
        return goals.get(name);
    }
}
