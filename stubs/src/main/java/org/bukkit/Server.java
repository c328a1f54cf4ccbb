/*
 * Stand-in for the Bukkit/Spigot server, which no registry serves: it loads every plug-in jar in
 * <folder>/plugins by its plugin.yml (after enabling the companion stand-ins of standin.Companions),
 * ticks 20 times a second, reads console lines and prints what players receive. Player names ever
 * seen, and ops, are kept in <folder>/players.yml.
 *
 * Start: java -jar vatramc-stubs-1.0-server.jar <folder> [--without=Vault,Towny,...]
 * Console lines: join <name>, quit <name>, op <name>, as <name> /<command>, tab <name|console>
 * <line>, kill <name> <ENTITY_TYPE>, break <name> <MATERIAL>, consume <name> <MATERIAL> [lore],
 * stop; any other line is a console command, after its ServerCommandEvent.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.StringUtil;

import standin.Companions;

public class Server {
    private static final Logger LOG = Logger.getLogger("Server");

    static {
        LogManager.getLogManager().reset();
        ConsoleHandler handler = new ConsoleHandler() {{ setOutputStream(System.out); }};
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String who = r.getLoggerName() == null || r.getLoggerName().equals("Server") ? "" : "[" + r.getLoggerName() + "] ";
                StringBuilder line = new StringBuilder(String.format("[%tT %s]: %s%s%n", r.getMillis(), r.getLevel(), who, formatMessage(r)));
                if (r.getThrown() != null) line.append(r.getThrown()).append(System.lineSeparator());
                return line.toString();
            }
        });
        Logger.getLogger("").addHandler(handler);
    }

    private final File folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final File playersFile;
    private final YamlConfiguration players;
    private final ConcurrentLinkedQueue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    public final Console console = new Console();

    /** The console: has every permission; what it receives is printed and kept in received. */
    public static class Console implements CommandSender {
        public final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            received.add(ChatColor.stripColor(message));
            System.out.println(ChatColor.stripColor(message));
        }

        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    }

    public Server(File folder) {
        this.folder = folder;
        this.playersFile = new File(folder, "players.yml");
        this.players = YamlConfiguration.loadConfiguration(playersFile);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : "server");
        Set<String> without = new HashSet<>();
        for (String a : args) if (a.startsWith("--without=")) without.addAll(Arrays.asList(a.substring(10).split(",")));
        Server server = new Server(folder);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        server.start(without, jars == null ? List.of() : Arrays.asList(jars));

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.consoleLines.add(line);
            } catch (IOException ignored) {}
            server.consoleLines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long start = System.nanoTime();
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        System.exit(0);
    }

    /** Enables the companion stand-ins not left out, then loads and enables the given plug-ins. */
    public void start(Set<String> without, List<File> pluginSources) {
        Companions.addTo(this, without);
        for (File source : pluginSources) {
            try {
                pluginManager.loadPlugin(source);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load " + source, e);
            }
        }
        for (Plugin p : pluginManager.getPlugins()) {
            LOG.info("Enabling " + p.getName());
            ((JavaPlugin) p).setEnabled(true);
        }
        LOG.info("Done! " + pluginManager.getPlugins().size() + " plug-ins loaded");
    }

    /** One tick: the console lines that came in, then the scheduler. */
    public void tick() {
        for (String line; (line = consoleLines.poll()) != null; ) runLine(line);
        scheduler.tick();
    }

    public void stop() {
        if (!running) return;
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            LOG.info("Disabling " + plugins.get(i).getName());
            disablePlugin((JavaPlugin) plugins.get(i));
        }
        running = false;
        LOG.info("Server stopped");
    }

    /**
     * This does not unregister the plug-in's services, unlike Bukkit's plug-in manager, whose
     * disable step also removes what the plug-in registered in the services manager.
     */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Runs one console line on the calling thread, which stands for the main thread. */
    public void runLine(String line) {
        String[] a = line.trim().split(" +");
        try {
            switch (a[0].toLowerCase()) {
                case "" -> { }
                case "join" -> join(a[1]);
                case "quit" -> quit(a[1]);
                case "op" -> {
                    Player p = getPlayerExact(a[1]);
                    if (p != null) p.setOp(true);
                    List<String> ops = players.getStringList("ops");
                    if (!ops.contains(a[1])) ops.add(a[1]);
                    players.set("ops", ops);
                    savePlayers();
                    System.out.println("Made " + a[1] + " a server operator");
                }
                case "as" -> {
                    Player p = onlinePlayer(a[1]);
                    String command = line.trim().substring(line.trim().indexOf(' ', 3) + 1);
                    // The event's cancellation and any changed message are ignored, unlike Bukkit,
                    // which skips a cancelled command and runs the changed one.
                    pluginManager.callEvent(new PlayerCommandPreprocessEvent(p, command));
                    dispatchCommand(p, command.startsWith("/") ? command.substring(1) : command);
                }
                case "tab" -> {
                    CommandSender sender = a[1].equalsIgnoreCase("console") ? console : onlinePlayer(a[1]);
                    String rest = line.stripLeading().substring(4).stripLeading();
                    System.out.println("Tab: " + tabComplete(sender, rest.substring(rest.indexOf(' ') + 1)));
                }
                case "kill" -> {
                    Player killer = onlinePlayer(a[1]);
                    EntityType type = EntityType.valueOf(a[2].toUpperCase());
                    pluginManager.callEvent(new EntityDeathEvent(new LivingEntity() {
                        @Override public EntityType getType() { return type; }
                        @Override public Player getKiller() { return killer; }
                    }));
                    System.out.println(killer.getName() + " killed a " + type);
                }
                case "break" -> {
                    Player p = onlinePlayer(a[1]);
                    pluginManager.callEvent(new BlockBreakEvent(new Block(Material.valueOf(a[2].toUpperCase())), p));
                    System.out.println(p.getName() + " broke " + a[2].toUpperCase());
                }
                case "consume" -> {
                    Player p = onlinePlayer(a[1]);
                    ItemStack item = new ItemStack(Material.valueOf(a[2].toUpperCase()));
                    if (a.length > 3) item.getItemMeta().setLore(List.of(String.join(" ", Arrays.copyOfRange(a, 3, a.length))));
                    pluginManager.callEvent(new PlayerItemConsumeEvent(p, item));
                    System.out.println(p.getName() + " consumed " + item.getType());
                }
                case "stop" -> stop();
                default -> {
                    // A cancelled or rewritten ServerCommandEvent changes nothing here, unlike
                    // Bukkit, which drops a cancelled console command and runs the changed one.
                    pluginManager.callEvent(new ServerCommandEvent(line.trim()));
                    dispatchCommand(console, line.trim());
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            System.out.println("Cannot run '" + line + "': " + e.getMessage());
        }
    }

    /** The online player of that name; an IllegalArgumentException, told to the sender, if none. */
    public Player onlinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    public Player join(String name) {
        Player p = new Player(name, players.getStringList("ops").contains(name));
        synchronized (online) {
            online.put(name.toLowerCase(), p);
        }
        players.set("names." + p.getUniqueId(), name);
        savePlayers();
        System.out.println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        Player p = onlinePlayer(name);
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setOnline(false);
        synchronized (online) {
            online.remove(name.toLowerCase());
        }
        System.out.println(p.getName() + " left the game");
    }

    private void savePlayers() {
        try {
            players.save(playersFile);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not save players.yml", e);
        }
    }

    /** Runs a command line (no slash) as the sender; "plugin:command" is taken as "command". */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        // Any text before the first colon is dropped, so "anything:help" reaches help, whereas
        // Bukkit accepts only registered fallback prefixes.
        String label = parts[0].substring(parts[0].indexOf(':') + 1).toLowerCase();
        PluginCommand command = commands.get(label);
        // No plug-in permission is tested before the executor runs, unlike Bukkit's PluginCommand,
        // which checks the command's permission and refuses a sender without it.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return false;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length)) && !command.getUsage().isEmpty()) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(usage);
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", t);
        }
        return true;
    }

    /** What pressing tab after the line offers; a null from the completer means online names. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // A line holding only the command name gives no completions, unlike Bukkit, which offers
        // the matching command names.
        if (command == null || parts.length < 2) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result = command.getTabCompleter() == null ? null : command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
        if (result != null) return result;
        List<String> names = new ArrayList<>();
        for (Player p : getOnlinePlayers()) names.add(p.getName());
        // Every online name that starts with the last word is offered, with no check of whether
        // the sender can see that player as Bukkit makes.
        return StringUtil.copyPartialMatches(args[args.length - 1], names, new ArrayList<>());
    }

    public void addCommand(String name, Plugin plugin, CommandExecutor executor, String usage) {
        PluginCommand command = new PluginCommand(usage, plugin);
        command.setExecutor(executor);
        commands.put(name.toLowerCase(), command);
    }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    public Collection<Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    public Player getPlayerExact(String name) {
        synchronized (online) {
            return online.get(name.toLowerCase());
        }
    }

    /** An exact name first, then the first online name that starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // The first prefix match in join order wins, unlike Bukkit, which picks the matching name
        // closest in length to the one asked for.
        for (Player p : getOnlinePlayers()) {
            if (p.getName().regionMatches(true, 0, name, 0, name.length())) return p;
        }
        return null;
    }

    public Player getPlayer(UUID uuid) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(uuid)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player p = getPlayer(uuid);
        if (p != null) return p;
        String name = players.getString("names." + uuid, null);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return uuid; }
        };
    }

    public File getPluginsFolder() { return new File(folder, "plugins"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
}
