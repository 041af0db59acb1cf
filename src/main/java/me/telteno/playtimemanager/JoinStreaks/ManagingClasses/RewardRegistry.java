package me.telteno.playtimemanager.JoinStreaks.ManagingClasses;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.yaml.snakeyaml.Yaml;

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
        File file = new File(plugin.getDataFolder(), "rewards.yml");
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                try (InputStream in = plugin.getResource("rewards.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            Object root;
            try (Reader r = Files.newBufferedReader(file.toPath())) {
                root = new Yaml().load(r);
            }
            if (root instanceof Map<?, ?> m && m.get("rewards") instanceof Map<?, ?> section) {
                section.forEach((k, v) -> {
                    try {
                        int id = Integer.parseInt(String.valueOf(k));
                        read.put(id, new JoinStreakReward(id, (Map<?, ?>) v));
                    } catch (RuntimeException e) {
                        plugin.getLogger().warning("Skipping reward '" + k + "' in rewards.yml: " + e.getMessage());
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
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
