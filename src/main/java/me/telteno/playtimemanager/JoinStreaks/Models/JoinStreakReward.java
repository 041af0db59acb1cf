/*
 * Reads one reward's settings from its configuration section once, in the constructor, and exposes
 * them unchanged through getters. required-joins is checked before any other key is read, so a bad
 * value stops construction; RewardRegistry catches that exception and skips the reward.
 */
package me.telteno.playtimemanager.JoinStreaks.Models;

import java.util.List;

import me.telteno.playtimemanager.Configuration;

/** One join-streak reward as configured in rewards.yml. */
public class JoinStreakReward {

    private final int id;
    private final String requiredJoins;
    private final boolean repeatable, itemIconGlint;
    private final List<String> commands, permissions;
    private final String rewardMessage, rewardSound, description, rewardDescription, itemIcon;

    /** Throws when a value can't be read. */
    public JoinStreakReward(int id, Configuration c) {
        this.id = id;
        requiredJoins = c.getString("required-joins", "");
        // String.matches must match the whole value: "10" and "5-9" pass, while "", "5-", "-3" and
        // " 5" fail. A missing key defaults to "", so in effect the key is required.
        if (!requiredJoins.matches("\\d+(-\\d+)?")) {
            throw new IllegalArgumentException("required-joins must be a number or a range like 5-9");
        }
        repeatable = c.getBoolean("repeatable", false);
        // Missing lists become empty lists, so callers can loop over them without a null check.
        commands = c.getStringList("commands", List.of());
        permissions = c.getStringList("permissions", List.of());
        // The text settings below default to null when absent, and their getters return that null.
        rewardMessage = c.getString("message", null);
        rewardSound = c.getString("sound", null);
        description = c.getString("description", null);
        rewardDescription = c.getString("reward-description", null);
        itemIcon = c.getString("icon", null);
        itemIconGlint = c.getBoolean("icon-glint", false);
    }

    public int getId() {
        return id;
    }

    /** The required joins as configured: a number or a range such as "5-9". */
    public String getRequiredJoinsDisplay() {
        return requiredJoins;
    }

    public boolean isSingleJoinReward() {
        // The regex above allows a "-" only as the range separator, so a plain number such as "10"
        // is a single-join reward and "5-9" is not.
        return !requiredJoins.contains("-");
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public List<String> getCommands() {
        return commands;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getRewardMessage() {
        return rewardMessage;
    }

    public String getRewardSound() {
        return rewardSound;
    }

    public String getDescription() {
        return description;
    }

    public String getRewardDescription() {
        return rewardDescription;
    }

    public String getItemIcon() {
        return itemIcon;
    }

    public boolean isItemIconGlint() {
        return itemIconGlint;
    }
}
