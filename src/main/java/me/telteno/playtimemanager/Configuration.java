/*
 * Loads a YAML file from the plugin's data folder into a nested map and answers typed lookups by
 * walking dotted paths through that map. When the file is missing, the copy bundled in the jar is
 * written out first. getSections wraps each child map in a Configuration that shares the file but
 * sees only that subtree, so its paths are relative. updateConfig re-emits the bundled text line
 * by line, puts the owner's current scalar values into the matching key lines, then writes the
 * file and reloads it. Every getter falls back to its default when the path is absent or holds
 * another type.
 */
package me.telteno.playtimemanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The plugin's config.yml, or another of its YAML files, written from the bundled default when
 * missing. Paths are dotted keys, such as "web.port".
 */
public class Configuration {

    /**
     * Group 1 is the indentation, group 2 the key and group 3 the rest after the colon: "  port:
     * 8080" gives "  ", "port" and " 8080". Comment lines and list items such as "  - a" don't
     * match, so updateConfig copies them unchanged.
     */
    private static final Pattern KEY_LINE = Pattern.compile("^( *)([\\w.-]+):(.*)$");

    private final PlayTimeManager plugin;
    private final File file;
    /**
     * The parsed root map, or the subtree for a section instance; reload replaces it with an empty
     * map when the file is empty.
     */
    private Map<?, ?> values;

    public Configuration(PlayTimeManager plugin) {
        this(plugin, "config.yml");
    }

    /** A YAML file of the data folder, written from the bundled file of that name when missing. */
    public Configuration(PlayTimeManager plugin, String fileName) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), fileName);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), bundledText(), StandardCharsets.UTF_8);
            }
            reload();
        } catch (IOException e) {
            throw new IllegalStateException("Could not load " + file, e);
        }
    }

    /**
     * Used by getSections: nothing is read from disk, and the given map is the whole view.
     */
    private Configuration(PlayTimeManager plugin, File file, Map<?, ?> values) {
        this.plugin = plugin;
        this.file = file;
        this.values = values;
    }

    public static Configuration getInstance() {
        return PlayTimeManager.getInstance().getConfiguration();
    }

    public Integer getInt(String path, int def) {
        // Only YAML numbers count, so a quoted "8080" gives def; a value such as 2.7 is truncated
        // to 2.
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        // Scalars and lists become text through String.valueOf, so a list [a, b] yields "[a, b]";
        // only a section or an absent key yields def.
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    public List<String> getStringList(String path, List<String> def) {
        if (!(get(path) instanceof List<?> list)) return def;
        List<String> out = new ArrayList<>();
        list.forEach(v -> out.add(String.valueOf(v)));
        return out;
    }

    /** The sections under the path by their keys, each read with paths relative to it. */
    public Map<String, Configuration> getSections(String path) {
        Map<String, Configuration> out = new LinkedHashMap<>();
        if (get(path) instanceof Map<?, ?> map) {
            map.forEach((key, value) -> out.put(String.valueOf(key),
                    new Configuration(plugin, file, value instanceof Map<?, ?> section ? section : Map.of())));
        }
        return out;
    }

    /**
     * Rewrites config.yml as the bundled default, comments and new keys included. Each key the owner
     * had keeps his value unless replaceValues is set; config-version always takes the new one.
     */
    public void updateConfig(boolean replaceValues) {
        DumperOptions options = new DumperOptions();
        // FLOW style makes dump write a list or map on one line, such as [a, b], so it fits after
        // the key on the same line.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        Yaml yaml = new Yaml(options);
        List<String> path = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        try {
            // A limit of -1 keeps the trailing empty strings, so trailing blank lines survive
            // until stripTrailing.
            for (String line : bundledText().split("\n", -1)) {
                Matcher m = KEY_LINE.matcher(line);
                if (m.matches()) {
                    // This assumes two-space indentation, so "    port:" is depth 2. The path is
                    // cut to depth entries before the key is added, so a key replaces its previous
                    // sibling: "  port:" under "web:" gives web.port.
                    int depth = m.group(1).length() / 2;
                    // Math.min covers a line indented deeper than the current path, for example
                    // depth 3 after a depth-0 key; the whole path is then kept.
                    path.subList(Math.min(depth, path.size()), path.size()).clear();
                    path.add(m.group(2));
                    Object owner = get(String.join(".", path));
                    // A blank rest marks a section header, and a map value is not rewritten. A
                    // missing key keeps the bundled default.
                    if (!replaceValues && !m.group(3).isBlank() && owner != null && !(owner instanceof Map)
                            && !m.group(2).equals("config-version")) {
                        // trim drops the newline that dump appends. Any trailing comment on the
                        // bundled line is lost along with the rest of group 3.
                        line = m.group(1) + m.group(2) + ": " + yaml.dump(owner).trim();
                    }
                }
                out.append(line).append('\n');
            }
            Files.writeString(file.toPath(), out.toString().stripTrailing() + "\n", StandardCharsets.UTF_8);
            reload();
        } catch (IOException e) {
            // The error is logged, not thrown, so values keep their earlier contents.
            plugin.getLogger().severe("Could not update " + file + ": " + e.getMessage());
        }
    }

    private void reload() throws IOException {
        Map<?, ?> loaded = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        // An empty file loads as null; the empty map keeps every get returning null instead of
        // failing.
        values = loaded == null ? Map.of() : loaded;
    }

    private String bundledText() throws IOException {
        try (InputStream in = plugin.getResource(file.getName())) {
            if (in == null) throw new IOException(file.getName() + " is missing from the plugin jar");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Object get(String path) {
        Object node = values;
        // "web.port" walks values["web"]["port"], and a non-map met midway gives null. A key that
        // itself contains a dot can't be reached.
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }
}
