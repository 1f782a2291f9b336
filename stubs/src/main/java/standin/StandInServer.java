// Stand-in for a Bukkit server (none can be had here): it loads plug-ins and feeds them players,
// commands, chat, moves, hits, inventories and ticks from console lines. Not a game server.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server {
    private final File root;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final List<String> transcript = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    /**
     * Everyone who joined in this run, kept after they quit so their names still resolve.
     */
    private final Map<UUID, StandInPlayer> known = new HashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInPluginManager pluginManager = new StandInPluginManager(logger);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final CommandSender console = new Console();

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                print(record.getLoggerName(), level + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        worlds.put("world", new StandInWorld(this, "world"));
        worlds.put("world_nether", new StandInWorld(this, "world_nether"));
        Bukkit.setServer(this);
        add(new VaultPlugin(), new PluginDescriptionFile("Vault", "standin", VaultPlugin.class.getName()));
    }

    // --- plug-ins ---

    public JavaPlugin loadPlugin(File jar) throws Exception {
        return loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /**
     * Reads plugin.yml from the loader and creates its main class; the tests hand in their own loader.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml");
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        add(plugin, description);
        return plugin;
    }

    private void add(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        pluginManager.add(plugin);
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : pluginManager.plugins()) {
            if (!plugin.isEnabled() && !toggle(plugin, true)) {
                toggle(plugin, false);
            }
        }
    }

    /**
     * A plug-in that throws is logged, as a server does, and the others go on.
     */
    private boolean toggle(JavaPlugin plugin, boolean enabled) {
        try {
            plugin.setEnabled(enabled);
            return true;
        } catch (RuntimeException | LinkageError failure) {
            logger.log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ")
                    + plugin.getName() + ": " + failure, failure);
            return false;
        }
    }

    /**
     * Waits for running async tasks, then disables every plug-in in reverse order.
     */
    public void stop() {
        scheduler.awaitAsync(10_000L);
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.plugins());
        Collections.reverse(plugins);
        for (JavaPlugin plugin : plugins) {
            toggle(plugin, false);
            scheduler.cancelTasks(plugin);
        }
        print("Server", "Stopped.");
    }

    // --- console lines ---

    /**
     * Runs one console line, then one tick ({@code tick n} runs n). False at {@code stop}.
     */
    public boolean line(String raw) {
        String line = raw.stripLeading();
        String[] words = line.trim().split("\\s+");
        if ("stop".equals(line.trim())) {
            return false;
        }
        int ticks = 1;
        try {
            if (line.startsWith("/")) {
                dispatch(console, line.substring(1));
            } else if ("tick".equals(words[0])) {
                ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
            } else if ("join".equals(words[0])) {
                join(words[1], words.length > 2 && "op".equals(words[2]));
            } else if ("quit".equals(words[0])) {
                quit(words[1]);
            } else if (!line.isBlank()) {
                playerLine(words, line);
            }
        } catch (RuntimeException exception) {
            print("Server", "Error: " + exception);
            exception.printStackTrace();
        }
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
        return true;
    }

    private void playerLine(String[] words, String line) {
        StandInPlayer player = online(words[0]);
        if (player == null || words.length < 2) {
            print("Server", "Not a command, nor an online player: " + line.trim());
            return;
        }
        String rest = line.substring(words[0].length()).stripLeading();
        String verb = words[1];
        if (verb.startsWith("/")) {
            dispatch(player, rest.substring(1));
        } else if ("say".equals(verb)) {
            chat(player, rest.substring(3).trim());
        } else if ("tab".equals(verb)) {
            tab(player, rest.substring(3).stripLeading());
        } else if ("move".equals(verb)) {
            World world = words.length > 5 ? getWorld(words[5]) : player.getWorld();
            move(player, new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4])));
        } else if ("hit".equals(verb)) {
            hit(player, online(words[2]), words.length > 3 && "arrow".equals(words[3]));
        } else if ("hold".equals(verb)) {
            player.getInventory().setItemInHand(item(words, 2));
        } else if ("put".equals(verb)) {
            player.putInOpen(Integer.parseInt(words[2]), item(words, 3));
        } else if ("close".equals(verb)) {
            player.closeInventory();
        } else if ("gamemode".equals(verb)) {
            player.setGameMode(GameMode.valueOf(words[2].toUpperCase()));
        } else if ("perm".equals(verb)) {
            player.setPermission(words[2], Boolean.parseBoolean(words[3]));
        } else if ("status".equals(verb)) {
            player.printStatus(servicesManager.economy());
        } else {
            print("Server", "Unknown action: " + verb);
        }
    }

    private static ItemStack item(String[] words, int at) {
        Material material = Material.matchMaterial(words[at]);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + words[at]);
        }
        return new ItemStack(material, words.length > at + 1 ? Integer.parseInt(words[at + 1]) : 1);
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].toLowerCase();
        PluginCommand command = pluginManager.command(label);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * A trailing space gives an empty last argument, as a client's tab request does.
     */
    private void tab(StandInPlayer player, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand command = pluginManager.command(parts[0].toLowerCase());
        List<String> found = command == null ? Collections.emptyList()
                : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print(player.getName(), "tab " + partial + ": " + found);
    }

    private void chat(StandInPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message, new LinkedHashSet<>(online.values()));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The original message is formatted, so a handler's setMessage is not shown, unlike a
            // server, which formats the event's message; the event is also fired on the calling
            // thread rather than asynchronously.
            String formatted = String.format(event.getFormat(), player.getDisplayName(), message);
            for (Player recipient : event.getRecipients()) {
                recipient.sendMessage(formatted);
            }
        }
    }

    private void move(StandInPlayer player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The player goes to the requested spot even if a handler called setTo, whereas a
            // server follows the event's destination.
            player.teleport(to);
        }
    }

    private void hit(StandInPlayer attacker, StandInPlayer target, boolean arrow) {
        Entity damager = arrow ? new StandInEntity.Arrow(this, attacker) : attacker;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, target);
        pluginManager.callEvent(event);
        // No damage is dealt; only whether the event was cancelled is printed.
        print("Server", attacker.getName() + " hits " + target.getName() + (arrow ? " with an arrow" : "")
                + ": " + (event.isCancelled() ? "cancelled" : "landed"));
    }

    // --- players ---

    /**
     * The player stands at 0 64 0 in "world", in survival; op makes them an operator.
     */
    private StandInPlayer join(String name, boolean op) {
        UUID id = offlineId(name);
        if (online.containsKey(id)) {
            print("Server", name + " is already online.");
            return online.get(id);
        }
        StandInPlayer player = known.computeIfAbsent(id, key -> new StandInPlayer(this, name, key));
        // A returning player is put back at spawn in survival with the op flag from this line,
        // whereas a server restores their saved place, game mode and operator status.
        player.spawn(new Location(getWorld("world"), 0, 64, 0), op);
        online.put(id, player);
        // A fixed join line is printed before the event, so a handler's setJoinMessage has no
        // effect, unlike on a server.
        print("Server", name + " joined the game.");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private void quit(String name) {
        StandInPlayer player = online(name);
        if (player == null) {
            print("Server", name + " is not online.");
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player.getUniqueId());
        player.leave();
        // Handlers cannot change or suppress this line through setQuitMessage as they can on a
        // server.
        print("Server", name + " left the game.");
    }

    public StandInPlayer online(String name) {
        return (StandInPlayer) getPlayerExact(name);
    }

    /**
     * The UUID an offline-mode server gives a name.
     */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // --- output ---

    /**
     * Prints one line under its owner's name and keeps it in the transcript.
     */
    public void print(String who, String text) {
        String line = "[" + who + "] " + text;
        synchronized (transcript) {
            transcript.add(line);
            out.println(line);
        }
    }

    public List<String> transcript() {
        synchronized (transcript) {
            return new ArrayList<>(transcript);
        }
    }

    String permissionDefault(String node) {
        return pluginManager.permissionDefault(node);
    }

    // --- Server ---

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "standin-1.0";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        UUID id = offlineId(name);
        return known.containsKey(id) ? known.get(id) : new Stranger(name, id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return known.containsKey(id) ? known.get(id) : new Stranger(null, id);
    }

    @Override
    public int broadcastMessage(String message) {
        for (StandInPlayer player : online.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return online.size();
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped and the size goes unchecked, whereas a server keeps the holder and
        // rejects a size that is not a multiple of 9 from 9 to 54.
        return new StandInInventory(size, title);
    }

    /**
     * A name that never joined in this run.
     */
    private record Stranger(String name, UUID id) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public boolean hasPlayedBefore() {
            return false;
        }
    }

    /**
     * The console holds every permission.
     */
    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            print("Server", message);
        }

        @Override
        public boolean hasPermission(String node) {
            // Every node is granted here, even one whose default is false, whereas a server's
            // console is an operator and so is refused such nodes.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
