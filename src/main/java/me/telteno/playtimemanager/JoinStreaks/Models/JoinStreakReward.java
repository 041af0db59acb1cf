package me.telteno.playtimemanager.JoinStreaks.Models;

import java.util.List;
import java.util.Map;

/** One join-streak reward as configured in rewards.yml. */
public class JoinStreakReward {

    private final int id;
    private final String requiredJoins;
    private final boolean repeatable, itemIconGlint;
    private final List<String> commands, permissions;
    private final String rewardMessage, rewardSound, description, rewardDescription, itemIcon;

    /** Throws when a value can't be read. */
    public JoinStreakReward(int id, Map<?, ?> m) {
        this.id = id;
        requiredJoins = String.valueOf(m.get("required-joins"));
        if (!requiredJoins.matches("\\d+(-\\d+)?")) {
            throw new IllegalArgumentException("required-joins must be a number or a range like 5-9");
        }
        repeatable = bool(m, "repeatable", false);
        commands = strings(m, "commands");
        permissions = strings(m, "permissions");
        rewardMessage = str(m, "message");
        rewardSound = str(m, "sound");
        description = str(m, "description");
        rewardDescription = str(m, "reward-description");
        itemIcon = str(m, "icon");
        itemIconGlint = bool(m, "icon-glint", false);
    }

    public int getId() {
        return id;
    }

    /** The required joins as configured: a number or a range such as "5-9". */
    public String getRequiredJoinsDisplay() {
        return requiredJoins;
    }

    public boolean isSingleJoinReward() {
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

    private static boolean bool(Map<?, ?> m, String key, boolean def) {
        Object v = m.get(key);
        return v == null ? def : (Boolean) v;
    }

    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v == null ? null : v.toString();
    }

    private static List<String> strings(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v == null ? List.of() : ((List<?>) v).stream().map(String::valueOf).toList();
    }
}
