// Stand-in for a Paper server: loads plugin jars by their plugin.yml, runs them on one tick thread
// (20 ticks a second) and takes console lines: commands, players joining, chatting, typing
// commands, tab completion, op, quit and stop.
package stubs.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import github.scarsz.discordsrv.DiscordSRV;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class ConsoleServer implements Server, PluginManager, BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    /** Every line the server printed, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final File pluginsDir;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Hook> hooks = new CopyOnWriteArrayList<>();
    private final List<Online> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<Task> timers = new CopyOnWriteArrayList<>();
    private final Thread tickThread;
    private volatile boolean running = true;
    private volatile long ticks;

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private record Hook(Plugin plugin, Listener listener, Method method) {
    }

    private static final class Task implements BukkitTask {
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long due, long period) {
            this.owner = owner;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /** An online player: what it is sent is printed with its name. */
    private final class Online implements Player {
        final String name;

        Online(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return offlineUuid(name);
        }

        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        /**
         * Every permission check comes down to op status here, so a non-op player is refused even
         * permissions whose default is true, which Bukkit grants to everyone.
         */
        public boolean hasPermission(String permission) {
            return ops.contains(name.toLowerCase());
        }

        public boolean isOnline() {
            return players.contains(this);
        }

        public void kick(Component message) {
            // Kicking only removes the player and prints a line here, while Paper also fires
            // PlayerKickEvent and PlayerQuitEvent to listeners.
            if (players.remove(this)) {
                print(name + " was kicked: " + plain(message));
            }
        }
    }

    /** A server on this folder (plugins/ is created); its tick thread starts at once. */
    public ConsoleServer(File folder) {
        pluginsDir = new File(folder, "plugins");
        pluginsDir.mkdirs();
        Bukkit.setServer(this);
        tickThread = new Thread(this::tickLoop, "Server thread");
        tickThread.setDaemon(true);
        tickThread.start();
    }

    // ---- loading ----

    /** Loads and enables the plugin in this jar. */
    public JavaPlugin load(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            return load(loader, loader.findResource("plugin.yml"));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Loads and enables the plugin whose plugin.yml and classes are on this loader. */
    public JavaPlugin load(ClassLoader loader) {
        return load(loader, loader.getResource("plugin.yml"));
    }

    private JavaPlugin load(ClassLoader loader, URL yml) {
        if (yml == null) {
            throw new IllegalArgumentException("no plugin.yml");
        }
        // DiscordSRV is there when its folder is.
        if (new File(pluginsDir, "DiscordSRV").isDirectory() && getPlugin("DiscordSRV") == null) {
            enable(new DiscordSRV(), new PluginDescriptionFile("DiscordSRV", "1.0", DiscordSRV.class.getName()));
        }
        try (InputStream in = yml.openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            enable(plugin, description);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load plugin from " + yml, e);
        }
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile d) {
        plugin.init(this, d, new File(pluginsDir, d.getName()), pluginLogger(d.getName()));
        for (String name : d.getCommands().keySet()) {
            PluginCommand command = plugin.getCommand(name);
            commands.putIfAbsent(name.toLowerCase(), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias, command));
        }
        plugins.add(plugin);
        onTick(() -> {
            print("Enabling " + d.getName() + " v" + d.getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                e.printStackTrace();
                print("Error occurred while enabling " + d.getName());
                disable(plugin);
            }
        });
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        timers.forEach(t -> {
            if (t.owner == plugin) {
                t.cancel();
            }
        });
        hooks.removeIf(h -> h.plugin == plugin);
    }

    /** A logger named after the plugin whose records go to the log as "[name] message". */
    private Logger pluginLogger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                print("[" + name + "] " + formatter.formatMessage(r));
                if (r.getThrown() != null) {
                    r.getThrown().printStackTrace();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logger;
    }

    // ---- Server ----

    public String getName() {
        return "Paper";
    }

    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    /**
     * Always false here, whereas Paper reports the online-mode setting from its server
     * configuration.
     */
    public boolean getOnlineMode() {
        return false;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public Player getPlayer(String name) {
        for (Online p : players) {
            if (p.name.equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayer(name);
        return p != null ? p : () -> offlineUuid(name);
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    // ---- PluginManager ----

    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) {
            if (p.getDescription().getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                hooks.add(new Hook(plugin, listener, m));
            }
        }
    }

    private void callEvent(Event event) {
        for (Hook h : hooks) {
            // Handlers run in registration order, ignoring EventHandler priority and
            // ignoreCancelled, unlike Bukkit, which sorts handlers by priority and skips cancelled
            // events for handlers that set ignoreCancelled.
            if (h.method.getParameterTypes()[0].isInstance(event) && h.plugin.isEnabled()) {
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException e) {
                    System.err.println("Could not pass event " + event.getClass().getSimpleName() + " to "
                            + h.plugin.getDescription().getName());
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // ---- BukkitScheduler ----

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, 0);
        queue.add(() -> {
            if (!t.cancelled) {
                task.run();
            }
        });
        return t;
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, ticks + Math.max(1, delay), Math.max(1, period));
        timers.add(t);
        return t;
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now >= next) {
                ticks++;
                for (Task t : timers) {
                    if (!t.cancelled && ticks >= t.due) {
                        t.due = ticks + t.period;
                        safely(t.body);
                    }
                }
                timers.removeIf(t -> t.cancelled);
                // After a long task the next tick comes at once, without catching up.
                next = Math.max(next + TICK_NANOS, now);
            }
            try {
                Runnable r = queue.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (r != null) {
                    safely(r);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void safely(Runnable r) {
        try {
            r.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Runs r on the tick thread and waits for it. */
    private void onTick(Runnable r) {
        if (Thread.currentThread() == tickThread) {
            r.run();
            return;
        }
        if (!running) {
            throw new IllegalStateException("server stopped");
        }
        FutureTask<Void> f = new FutureTask<>(r, null);
        queue.add(f);
        try {
            f.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- console ----

    /** Handles one console line on the tick thread and returns when it is done. */
    public void run(String line) {
        line = line.stripLeading().replaceAll("[\r\n]+$", "");
        if (line.strip().equals("stop")) {
            stop();
            return;
        }
        String l = line;
        onTick(() -> handle(l));
    }

    private void handle(String line) {
        String[] w = line.split(" ", 3);
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "" -> { }
            case "join" -> join(w[1]);
            case "quit" -> {
                Player p = online(w[1]);
                // No PlayerQuitEvent is fired when a player leaves, unlike on Paper.
                if (p != null && players.remove(p)) {
                    print(p.getName() + " left the game");
                }
            }
            case "op" -> {
                ops.add(w[1].toLowerCase());
                print("Made " + w[1] + " a server operator");
            }
            case "chat" -> {
                Player p = online(w[1]);
                if (p != null) {
                    // The chat event is fired synchronously on the tick thread here, while Paper
                    // fires AsyncPlayerChatEvent off the main thread for player chat. Its format
                    // is also never applied to the printed line.
                    AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, rest);
                    callEvent(e);
                    if (!e.isCancelled()) {
                        print("<" + p.getName() + "> " + e.getMessage());
                    }
                }
            }
            case "as" -> {
                Player p = online(w[1]);
                if (p != null) {
                    PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p,
                            "/" + (rest.startsWith("/") ? rest.substring(1) : rest));
                    callEvent(e);
                    if (!e.isCancelled()) {
                        dispatch(p, e.getMessage().substring(1));
                    }
                }
            }
            case "tab" -> {
                CommandSender s = w[1].equalsIgnoreCase("console") ? console : online(w[1]);
                if (s != null) {
                    print("[tab] " + String.join(", ", complete(s, rest)));
                }
            }
            default -> dispatch(console, line);
        }
    }

    private Player online(String name) {
        Player p = getPlayer(name);
        if (p == null) {
            print(name + " is not online");
        }
        return p;
    }

    private void join(String name) {
        if (getPlayer(name) != null) {
            print(name + " is already online");
            return;
        }
        // Only PlayerPreLoginEvent is fired before the join, while Paper also fires
        // AsyncPlayerPreLoginEvent and PlayerLoginEvent, which listeners here never see.
        PlayerPreLoginEvent pre = new PlayerPreLoginEvent(name);
        callEvent(pre);
        if (pre.getResult() != PlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " was refused: " + pre.getKickMessage());
            return;
        }
        Online p = new Online(name);
        players.add(p);
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(p));
    }

    /** Runs a command line (without "/") as the sender. */
    private void dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase();
        PluginCommand c = commands.get(label);
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            c.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Completions for a partial command line; a trailing space starts a new, empty argument. */
    private List<String> complete(CommandSender sender, String partial) {
        int sp = partial.indexOf(' ');
        if (sp < 0) {
            List<String> names = new ArrayList<>();
            for (String n : commands.keySet()) {
                if (n.startsWith(partial.toLowerCase())) {
                    names.add(n);
                }
            }
            names.sort(null);
            return names;
        }
        String label = partial.substring(0, sp).toLowerCase();
        PluginCommand c = commands.get(label);
        return c == null ? List.of() : c.tabComplete(sender, label, partial.substring(sp + 1).split(" ", -1));
    }

    /** Disables the plugins (last loaded first) and stops the tick thread. */
    public void stop() {
        if (!running) {
            return;
        }
        onTick(() -> {
            print("Stopping the server");
            for (int i = plugins.size() - 1; i >= 0; i--) {
                disable(plugins.get(i));
            }
            running = false;
        });
        try {
            tickThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Plain text of a component: its text and its children's. */
    private static String plain(Component c) {
        StringBuilder b = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        for (Component child : c.children()) {
            b.append(plain(child));
        }
        return b.toString();
    }

    /** java ... stubs.paper.ConsoleServer SERVER_FOLDER PLUGIN_JAR, then console lines on stdin. */
    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File(args[0]));
        server.load(new File(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
        // Lets work the plugins started while disabling finish (a few seconds at most).
        ForkJoinPool.commonPool().awaitQuiescence(15, TimeUnit.SECONDS);
        System.exit(0);
    }
}
