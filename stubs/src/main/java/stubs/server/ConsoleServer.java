// Stand-in for the Bukkit/Paper server: a console host that loads plugin jars and runs console lines.
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager, BukkitScheduler {
    private record Registration(Listener listener, Plugin plugin) {
    }

    private record Offline(String getName, UUID getUniqueId) implements OfflinePlayer {
    }

    private final File root;
    private final PrintStream out;
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private final Map<Plugin, List<Future<?>>> tasks = new ConcurrentHashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final List<JavaPlugin> enabled = new CopyOnWriteArrayList<>();
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(Component message) {
            print(render(message));
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    public ConsoleServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        JavaPlugin papi = new JavaPlugin() {
        };
        // PlaceholderAPI is listed as enabled with no jar, no commands and no onEnable call, so
        // getPlugin finds it even though no such plugin was loaded.
        papi.init("PlaceholderAPI", new File(root, "plugins/PlaceholderAPI"), logger("PlaceholderAPI"), Map.of());
        enabled.add(papi);
        Bukkit.setServer(this);
    }

    /** Loads each jar in root/plugins. */
    public void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile file = new JarFile(jar); InputStream yml = file.getInputStream(file.getEntry("plugin.yml"))) {
                load(new Yaml().load(yml), new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (Exception e) {
                print("Could not load " + jar.getName() + ": " + e);
            }
        }
    }

    /** Loads the plugin whose plugin.yml the loader holds. */
    public void loadPlugin(ClassLoader loader) {
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            load(new Yaml().load(yml), loader);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plugin", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load(Map<String, Object> yml, ClassLoader loader) throws Exception {
        String name = (String) yml.get("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((cmd, props) -> {
            PluginCommand command = new PluginCommand(cmd);
            commands.put(cmd.toLowerCase(), command);
            Object aliases = props == null ? null : props.get("aliases");
            for (Object alias : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                commands.putIfAbsent(alias.toString().toLowerCase(), command);
            }
        });
        JavaPlugin plugin = Class.forName((String) yml.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name), logger(name), commands);
        loaded.add(plugin);
    }

    /** Enables each loaded plugin on the main thread; one whose onEnable throws stays disabled. */
    public void enablePlugins() {
        onMain(() -> {
            for (JavaPlugin plugin : loaded) {
                try {
                    plugin.getLogger().info("Enabling " + plugin.getName());
                    plugin.getDataFolder().mkdirs();
                    plugin.onEnable();
                    enabled.add(plugin);
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                    listeners.removeIf(r -> r.plugin() == plugin);
                    cancelTasks(plugin);
                }
            }
        });
    }

    /** Runs one console line on the main thread and returns once it is handled. */
    public void dispatch(String line) {
        onMain(() -> handle(line));
    }

    /** Disables the enabled plugins in reverse order, then stops the scheduler. */
    public void stop() {
        onMain(() -> {
            for (int i = enabled.size() - 1; i >= 0; i--) {
                JavaPlugin plugin = enabled.remove(i);
                plugin.onDisable();
                cancelTasks(plugin);
            }
        });
        timer.shutdownNow();
        main.shutdown();
        async.shutdown();
        try {
            main.awaitTermination(10, TimeUnit.SECONDS);
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        server.loadPlugins();
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            server.dispatch(line);
        }
        server.stop();
        System.exit(0);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, whereas Bukkit returns a live read-only view.
        return List.copyOf(online);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(new Registration(listener, plugin));
    }

    @Override
    public Plugin getPlugin(String name) {
        // Only enabled plugins are found, unlike Bukkit, which also returns loaded plugins that
        // are disabled or not yet enabled. A plugin looked up from another plugin's onEnable
        // before its own turn gives null here.
        return enabled.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return track(plugin, main.submit(guard(plugin, task)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return track(plugin, async.submit(guard(plugin, task)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Ticks become fixed wall-clock time at 50 ms each, so a delay of 3 and a period of 20
        // give 150 ms, then every 1000 ms. A negative period repeats every 50 ms here, while
        // Bukkit runs such a task once.
        return track(plugin, timer.scheduleAtFixedRate(guard(plugin, task),
                Math.max(0, delayTicks) * 50, Math.max(1, periodTicks) * 50, TimeUnit.MILLISECONDS));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<Future<?>> list = tasks.remove(plugin);
        if (list != null) {
            list.forEach(f -> f.cancel(false));
        }
    }

    private BukkitTask track(Plugin plugin, Future<?> future) {
        List<Future<?>> list = tasks.computeIfAbsent(plugin, p -> new CopyOnWriteArrayList<>());
        list.removeIf(Future::isDone);
        list.add(future);
        return () -> future.cancel(false);
    }

    // A failing task is logged; a repeating one keeps running.
    private static Runnable guard(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task failed", t);
            }
        };
    }

    private void handle(String line) {
        String[] w = line.stripLeading().split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "" -> {
            }
            case "join" -> {
                UUID id = offlineUuid(rest);
                Player p = new Player() {
                    public void sendMessage(Component message) {
                        print("[to " + rest + "] " + render(message));
                    }

                    public boolean hasPermission(String permission) {
                        // Joined players hold no permission at all, unlike Bukkit, where ops and
                        // granted permissions pass.
                        return false;
                    }

                    public String getName() {
                        return rest;
                    }

                    public UUID getUniqueId() {
                        return id;
                    }
                };
                online.add(p);
                callEvent(new PlayerJoinEvent(p));
                print(rest + " joined the game");
            }
            case "quit" -> {
                Player p = find(rest, true);
                if (p != null) {
                    callEvent(new PlayerQuitEvent(p));
                    online.remove(p);
                    print(rest + " left the game");
                }
            }
            case "as" -> {
                String[] a = rest.split(" ", 2);
                Player p = find(a[0], true);
                if (p != null) {
                    command(p, a.length > 1 ? a[1] : "", false);
                }
            }
            case "tab" -> command(console, rest, true);
            case "papi" -> {
                String[] a = rest.split(" ", 2);
                OfflinePlayer p = find(a[0], false);
                if (p == null) {
                    p = new Offline(a[0], offlineUuid(a[0]));
                }
                print(PlaceholderAPI.setPlaceholders(p, a.length > 1 ? a[1] : ""));
            }
            default -> command(console, line.stripLeading(), false);
        }
    }

    private void command(CommandSender sender, String line, boolean tab) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", tab ? -1 : 0);
        String label = words[0];
        // A label resolves through the first enabled plugin, in enable order, that declares it.
        // Bukkit's plugin:command form is not recognized and gives Unknown command.
        PluginCommand cmd = enabled.stream().map(p -> p.getCommand(label)).filter(c -> c != null).findFirst().orElse(null);
        if (cmd == null) {
            print("Unknown command: " + label);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) {
            print(cmd.tabComplete(sender, label, args).toString());
        } else {
            cmd.execute(sender, label, args);
        }
    }

    private void callEvent(Event event) {
        for (Registration r : listeners) {
            // Only methods declared on the listener's own class are scanned, unlike Bukkit, which
            // also registers inherited public handlers. A handler also matches any subtype of its
            // parameter's event class.
            for (Method m : r.listener().getClass().getDeclaredMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.setAccessible(true);
                        m.invoke(r.listener(), event);
                    } catch (Exception e) {
                        r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                                + " to " + r.plugin().getName(), e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
    }

    private Player find(String name, boolean report) {
        Player p = online.stream().filter(o -> o.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (p == null && report) {
            print("No player online named " + name);
        }
        return p;
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Plain text, then " (click: command)" for each RUN_COMMAND click event in the tree. */
    private static String render(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message) + clicks(message);
    }

    private static String clicks(Component c) {
        ClickEvent click = c.clickEvent();
        String s = click != null && click.action() == ClickEvent.Action.RUN_COMMAND ? " (click: " + click.value() + ")" : "";
        for (Component child : c.children()) {
            s += clicks(child);
        }
        return s;
    }

    private Logger logger(String name) {
        return new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage(), r.getThrown());
            }
        };
    }

    private void print(String text) {
        print(text, null);
    }

    private void print(String text, Throwable thrown) {
        synchronized (out) {
            out.println(text);
            if (thrown != null) {
                thrown.printStackTrace(out);
            }
            out.flush();
        }
    }

    private void onMain(Runnable task) {
        try {
            main.submit(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    print("[SEVERE] Unhandled exception", t);
                }
            }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
