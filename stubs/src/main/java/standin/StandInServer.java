/*
 * Stand-in for the Paper server, which is not rebuilt here: it loads one plug-in jar through its
 * plugin.yml, gives it a data folder under plugins/, calls onEnable, and then takes typed lines
 * that stand in for players and the console (README.md lists them). Every message that a player
 * or the console receives is printed as plain text, with the URL of a click event shown.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File pluginsFolder;
    private final PrintStream out;
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    /** Everyone who joined or was made operator, by lower-case name. */
    private final Map<String, Person> people = new LinkedHashMap<>();
    private final Set<Person> online = ConcurrentHashMap.newKeySet();
    private final Sender console = new Sender("console", true);
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "async-tasks");
        thread.setDaemon(true);
        return thread;
    });

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    /**
     * Usage: java -jar paper-standin-1.0.0-server.jar path/to/plugin.jar; the data folder is
     * plugins/NAME below the working directory, and "stop" or the end of input ends the server.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e.getMessage());
            }
        }
        server.stop();
    }

    /**
     * Loads a plug-in jar, or a folder of classes, through its plugin.yml and enables it.
     */
    @SuppressWarnings("unchecked")
    public void load(File pluginFile) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(command -> commands.put(command, new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, node) -> permissionDefaults.put(permission, String.valueOf(node.getOrDefault("default", "op"))));
        JavaPlugin plugin = Class.forName((String) description.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), commands);
        plugins.put(name, plugin);
        Bukkit.setServer(this);
        plugin.onEnable();
    }

    /**
     * Runs one typed line: join NAME [HOSTNAME], chat NAME TEXT, quit NAME, op NAME,
     * cmd SENDER /COMMAND, tab SENDER /PARTIAL-COMMAND, where SENDER is a player online or console.
     */
    public void handle(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "localhost");
            // The chat event is fired on the thread that reads input rather than asynchronously,
            // and its message is never broadcast afterwards, so nothing reaches other players as
            // it would on Paper.
            case "chat" -> fire(new AsyncPlayerChatEvent(onlinePerson(words[1]), words[2]));
            case "quit" -> quit(onlinePerson(words[1]));
            case "op" -> person(words[1]).op = true;
            case "cmd" -> runCommand(sender(words[1]), words[2]);
            case "tab" -> out.println("[" + words[1] + "] tab: " + tabComplete(sender(words[1]), words[2]));
            default -> out.println("Unknown line: " + line);
        }
    }

    /** Like a real server, it lets everyone online quit before it disables the plug-ins. */
    public void stop() {
        List.copyOf(online).forEach(this::quit);
        List.copyOf(plugins.values()).forEach(this::disablePlugin);
        scheduler.shutdownNow();
    }

    private void join(String name, String hostname) {
        Person person = person(name);
        if (online.contains(person)) {
            throw new IllegalArgumentException(name + " is online already");
        }
        // The login event's result is never read, so a login that a listener disallows still joins
        // here, whereas Paper would turn that player away.
        fire(new PlayerLoginEvent(person, hostname));
        online.add(person);
        fire(new PlayerJoinEvent(person));
        person.played = true;
    }

    private void quit(Person person) {
        fire(new PlayerQuitEvent(person));
        online.remove(person);
    }

    private void runCommand(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command."));
            return;
        }
        // The boolean that onCommand returns is ignored and no command permission from plugin.yml
        // is checked, whereas Bukkit sends the command's usage text when it returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // With no tab completer this gives an empty list, while Bukkit falls back to the names of
        // players online.
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void fire(Object event) {
        // Handlers run in the order they were registered, with no EventPriority ordering and no
        // skipping of cancelled events as Bukkit does.
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    out.println("Could not pass " + event.getClass().getSimpleName() + " to "
                            + handler.listener().getClass().getSimpleName() + ": " + e.getCause());
                }
            }
        }
    }

    private Person person(String name) {
        return people.computeIfAbsent(name.toLowerCase(), key -> new Person(name, offlineUuid(name)));
    }

    private Person onlinePerson(String name) {
        Person person = people.get(name.toLowerCase());
        if (person == null || !online.contains(person)) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return person;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : onlinePerson(name);
    }

    /** The UUID that an offline-mode server gives a name. */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String clickUrl(Component component) {
        if (component.clickEvent() != null) {
            return component.clickEvent().value();
        }
        for (Component child : component.children()) {
            String url = clickUrl(child);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    /** A name that never joined gives a player with that name who has not played before. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Person person = people.get(name.toLowerCase());
        return person != null ? person : new Person(name, offlineUuid(name));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return people.values().stream().filter(person -> person.played).toArray(OfflinePlayer[]::new);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or protected @EventHandler method is never
        // registered, unlike Bukkit, which also takes declared methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
        if (plugins.values().remove(plugin)) {
            ((JavaPlugin) plugin).onDisable();
        }
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // All async tasks share this one thread, so they run one at a time, whereas on Bukkit's
        // pool they can overlap.
        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                out.println("Async task failed: " + e);
            }
        }, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    /** The console, or any player: operators and the console hold permissions declared default: op. */
    private class Sender implements CommandSender {
        final String name;
        volatile boolean op;

        Sender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String permission) {
            String byDefault = permissionDefaults.getOrDefault(permission, "op");
            // A default of "not op" is treated like "false" here, so no one holds it, while Bukkit
            // grants it to everyone who is not an operator.
            return byDefault.equals("true") || byDefault.equals("op") && op;
        }

        @Override
        public void sendMessage(Component message) {
            String url = clickUrl(message);
            out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message)
                    + (url == null ? "" : " (click: " + url + ")"));
        }
    }

    private final class Person extends Sender implements Player {
        final UUID uuid;
        volatile boolean played;

        Person(String name, UUID uuid) {
            super(name, false);
            this.uuid = uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean hasPlayedBefore() {
            return played;
        }
    }
}
