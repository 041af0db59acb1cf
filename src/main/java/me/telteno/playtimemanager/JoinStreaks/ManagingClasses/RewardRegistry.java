/*
 * Keeps the join-streak rewards from rewards.yml in a TreeMap keyed by numeric id, so getRewards
 * returns them sorted by id. Each load builds a new map and swaps it in whole, so readers never
 * see a partly read set.
 */
package me.telteno.playtimemanager.JoinStreaks.ManagingClasses;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import me.telteno.playtimemanager.Configuration;
import me.telteno.playtimemanager.JoinStreaks.Models.JoinStreakReward;
import me.telteno.playtimemanager.PlayTimeManager;

/** The join-streak rewards configured in rewards.yml, by id. */
public class RewardRegistry {

    private static RewardRegistry instance;

    private volatile Map<Integer, JoinStreakReward> rewards = Map.of();

    private RewardRegistry() {
    }

    public static synchronized RewardRegistry getInstance() {
        if (instance == null) {
            instance = new RewardRegistry();
        }
        return instance;
    }

    /** (Re)reads rewards.yml, copied from the jar first when missing. */
    public void load() {
        PlayTimeManager plugin = PlayTimeManager.getInstance();
        Map<Integer, JoinStreakReward> read = new TreeMap<>();
        try {
            new Configuration(plugin, "rewards.yml").getSections("rewards").forEach((key, section) -> {
                try {
                    // The section name must be an integer: "3" becomes id 3, while "three" throws
                    // NumberFormatException, which is a RuntimeException, so it is logged and only
                    // that reward is skipped.
                    int id = Integer.parseInt(key);
                    // Keys such as "3" and "03" parse to the same id, so the one read later
                    // replaces the earlier one.
                    read.put(id, new JoinStreakReward(id, section));
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Skipping reward '" + key + "' in rewards.yml: " + e.getMessage());
                }
            });
        } catch (RuntimeException e) {
            // On a whole-file failure the empty map is still stored, so rewards loaded earlier are
            // dropped.
            plugin.getLogger().log(Level.WARNING, "Could not read rewards.yml", e);
        }
        rewards = read;
    }

    public Collection<JoinStreakReward> getRewards() {
        return rewards.values();
    }

    /** Null when no reward has that id. */
    public JoinStreakReward getReward(int id) {
        return rewards.get(id);
    }
}
