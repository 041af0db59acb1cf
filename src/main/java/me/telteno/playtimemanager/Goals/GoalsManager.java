package me.telteno.playtimemanager.Goals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.yaml.snakeyaml.Yaml;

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
        File file = new File(plugin.getDataFolder(), "goals.yml");
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                try (InputStream in = plugin.getResource("goals.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            Object root;
            try (Reader r = Files.newBufferedReader(file.toPath())) {
                root = new Yaml().load(r);
            }
            if (root instanceof Map<?, ?> m && m.get("goals") instanceof Map<?, ?> section) {
                section.forEach((k, v) -> {
                    try {
                        read.put(String.valueOf(k), new Goal(String.valueOf(k), (Map<?, ?>) v));
                    } catch (RuntimeException e) {
                        plugin.getLogger().warning("Skipping goal '" + k + "' in goals.yml: " + e.getMessage());
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read goals.yml", e);
        }
        goals = read;
    }

    public Collection<Goal> getGoals() {
        return goals.values();
    }

    /** Null when no goal of that name is configured. */
    public Goal getGoal(String name) {
        return goals.get(name);
    }
}
