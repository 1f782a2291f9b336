/*
 * Adapts the core's Platform interface to a Bukkit-family server: version lookup, config folder,
 * logging, broadcasts, per-player messages, task scheduling and bStats metrics. The async, sync
 * and timer scheduling methods first try newer scheduler APIs through reflection, and each helper
 * returns false on a ReflectiveOperationException so the caller moves on to the classic Bukkit
 * scheduler. broadcast tries the component API first in the same way. Outgoing text written with
 * MiniMessage-style tags is turned into legacy section-sign color codes by toLegacySectionColors
 * before it is sent. The core instance is fetched once in the constructor and is used only by log.
 */
package dev.cynedor.marry.bukkit;

import dev.cynedor.marry.common.MarryCore;
import dev.cynedor.marry.common.Platform;
import dev.cynedor.marry.libs.bstats.bukkit.Metrics;
import dev.cynedor.marry.libs.bstats.charts.SimplePie;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit, Spigot, and Paper implementation, using Paper/Folia schedulers via reflection when present.
 */
public final class BukkitPlatform implements Platform {

    /**
     * Returned by getPlatformName and reported as the value of the bStats platform pie chart.
     */
    private static final String PLATFORM_NAME = "bukkit";
    /**
     * Matches one opening or closing tag up to its first '>', so
     * "<gradient:red:blue>Hi</gradient>" is reduced to "Hi" once the known color tags have been
     * mapped.
     */
    private static final Pattern MINI_TAG_PATTERN = Pattern.compile("</?[^>]+>");

    private final JavaPlugin plugin;
    private final MarryCore core;

    public BukkitPlatform(JavaPlugin plugin) {
        this.plugin = plugin;
        this.core = MarryCore.getInstance();
    }

    /**
     * Package-private, so only classes in this package get the underlying plugin.
     */
    JavaPlugin getPlugin() {
        return plugin;
    }

    @Override
    public String getPlatformName() { return PLATFORM_NAME; }

    /**
     * Prefers the version from getPluginMeta where the server provides it, and falls back to the
     * version in the plugin description.
     */
    @Override
    public String getPluginVersion() {
        String fromMeta = readVersionViaPluginMeta();
        return fromMeta != null ? fromMeta
                : plugin.getDescription().getVersion();
    }

    /**
     * Returns null when getPluginMeta or getVersion cannot be found or invoked, or when the
     * version is not a String.
     */
    private String readVersionViaPluginMeta() {
        try {
            Method getPluginMeta = plugin.getClass().getMethod("getPluginMeta");
            Object meta = getPluginMeta.invoke(plugin);
            Method getVersion = meta.getClass().getMethod("getVersion");
            Object value = getVersion.invoke(meta);
            return value instanceof String ? (String) value : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Override
    public Path getConfigDirectory() {
        return plugin.getDataFolder().toPath();
    }

    /**
     * Tags are stripped rather than converted, so the console shows plain text without color
     * codes.
     */
    @Override
    public void log(String message) {
        plugin.getLogger().info(core.stripMiniMessage(message));
    }

    @Override
    public void broadcast(String message) {
        // The message is converted before either route is tried, so the component path and
        // broadcastMessage receive the same legacy string.
        String legacyMessage = toLegacySectionColors(message);
        if (broadcastWithComponentApiIfAvailable(legacyMessage)) {
            return;
        }
        Bukkit.broadcastMessage(legacyMessage);
    }

    @Override
    public void runAsync(Runnable task) {
        // Uses the async scheduler's runNow when the server has one, and otherwise the
        // BukkitScheduler's async task.
        if (scheduleWithPaperAsyncScheduler(task)) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void runSync(Runnable task) {
        // The routes are tried in order, and the first one that schedules without a reflective
        // error wins: the global region scheduler, then Bukkit.getRegionScheduler().global(), then
        // the main-thread BukkitScheduler.
        if (runSyncWithFoliaGlobalRegion(task)) {
            return;
        }

        if (scheduleSyncOnPaperRegion(task)) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, task);
    }

    @Override
    public void runTimer(long delayTicks, long periodTicks, Runnable task) {
        // Follows the same fallback order as runSync, and passes delay and period through
        // unchanged as ticks on every route.
        if (runTimerWithFoliaGlobalRegion(delayTicks, periodTicks, task)) {
            return;
        }
        if (scheduleTimerPaperRegion(delayTicks, periodTicks, task)) {
            return;
        }

        Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }

    @Override
    public void sendMessage(UUID playerId, String miniMessageStyle) {
        // A null id, an unknown player and an offline player are all dropped without an error.
        if (playerId == null) return;
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) return;
        player.sendMessage(toLegacySectionColors(miniMessageStyle));
    }

    public void setupMetrics() {
        int pluginId = MarryCore.BSTATS_PLUGIN_ID;
        // A plugin id of zero or less turns metrics off completely.
        if (pluginId <= 0) return;

        Metrics metrics = new Metrics(plugin, pluginId);
        metrics.addCustomChart(new SimplePie("platform_type", this::getPlatformName));
    }

    /**
     * The scheduler hands its task object to a Consumer, so the Runnable is wrapped in one that
     * ignores it. The methods are looked up on the server's runtime class. Returning true means
     * the task was handed over, and the caller must not schedule it again.
     */
    private boolean scheduleWithPaperAsyncScheduler(Runnable task) {
        try {
            Method getAsyncScheduler = plugin.getServer().getClass().getMethod("getAsyncScheduler");
            Object scheduler = getAsyncScheduler.invoke(plugin.getServer());
            Method runNow = scheduler.getClass().getMethod("runNow", Plugin.class, Consumer.class);
            Consumer<Object> consumer = scheduledTask -> task.run();
            runNow.invoke(scheduler, plugin, consumer);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Same wrapping as the async path, but for run on the global region scheduler, which executes
     * the task on that region's thread.
     */
    private boolean runSyncWithFoliaGlobalRegion(Runnable task) {
        try {
            Method getGlobal = plugin.getServer().getClass().getMethod("getGlobalRegionScheduler");
            Object global = getGlobal.invoke(plugin.getServer());
            Method run = global.getClass().getMethod("run", Plugin.class, Consumer.class);
            Consumer<Object> consumer = scheduledTask -> task.run();
            run.invoke(global, plugin, consumer);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Calls runAtFixedRate(plugin, consumer, delay, period). Boxed longs are passed, and
     * reflection unboxes them to the long parameters.
     */
    private boolean runTimerWithFoliaGlobalRegion(long delayTicks, long periodTicks, Runnable task) {
        try {
            Method getGlobal = plugin.getServer().getClass().getMethod("getGlobalRegionScheduler");
            Object global = getGlobal.invoke(plugin.getServer());
            Method runAtFixedRate = global.getClass().getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
            Consumer<Object> consumer = scheduledTask -> task.run();
            runAtFixedRate.invoke(global, plugin, consumer, delayTicks, periodTicks);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * getRegionScheduler is called as a static method on Bukkit, hence the null receiver. Its
     * global() region then receives the Runnable directly through execute, so no Consumer is
     * needed.
     */
    private boolean scheduleSyncOnPaperRegion(Runnable task) {
        try {
            Method getRegionScheduler = Bukkit.class.getMethod("getRegionScheduler");
            Object regionScheduler = getRegionScheduler.invoke(null);
            Object globalRegion = regionScheduler.getClass().getMethod("global").invoke(regionScheduler);
            Method execute = globalRegion.getClass().getMethod("execute", Plugin.class, Runnable.class);
            execute.invoke(globalRegion, plugin, task);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Repeats the region-scheduler lookup of scheduleSyncOnPaperRegion, but schedules a repeating
     * task through runAtFixedRate with the same tick values.
     */
    private boolean scheduleTimerPaperRegion(long delayTicks, long periodTicks, Runnable task) {
        try {
            Method getRegionScheduler = Bukkit.class.getMethod("getRegionScheduler");
            Object regionScheduler = getRegionScheduler.invoke(null);
            Object globalRegion = regionScheduler.getClass().getMethod("global").invoke(regionScheduler);
            Method runAtFixedRate = globalRegion.getClass().getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
            Consumer<?> consumer = scheduledTask -> task.run();
            runAtFixedRate.invoke(globalRegion, plugin, consumer, delayTicks, periodTicks);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private boolean broadcastWithComponentApiIfAvailable(String message) {
        try {
            // The server's own Component class is looked up, not the relocated copy, which no server
            // method takes. Any exception, including a missing class, makes this return false so
            // broadcastMessage is used instead.
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            Method textMethod = componentClass.getMethod("text", String.class);
            Object component = textMethod.invoke(null, message);
            Method broadcastMethod = Bukkit.class.getMethod("broadcast", componentClass);
            broadcastMethod.invoke(null, component);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Maps each known tag to its section code, removes closing tags, then drops any remaining tag.
     * For example, "<red>Hi</red> <bold>x" becomes "§cHi §lx". A closing tag maps to nothing, not
     * to a reset, so the color carries on until the next code.
     */
    String toLegacySectionColors(String message) {
        String text = message;
        // MiniMessage's escapes ("\\" for a backslash, "\<" for a '<' that opens no tag) are set
        // aside first, so no tag is read from them, and put back at the end.
        text = text.replace("\\\\", "\uE001").replace("\\<", "\uE000");
        // Each key is a whole tag including its brackets, so "<gray>" never matches inside
        // "<dark_gray>".
        Map<String, String> replacements = new LinkedHashMap<String, String>();
        replacements.put("<black>", "\u00A70");
        replacements.put("<dark_blue>", "\u00A71");
        replacements.put("<dark_green>", "\u00A72");
        replacements.put("<dark_aqua>", "\u00A73");
        replacements.put("<dark_red>", "\u00A74");
        replacements.put("<dark_purple>", "\u00A75");
        replacements.put("<gold>", "\u00A76");
        replacements.put("<gray>", "\u00A77");
        replacements.put("<dark_gray>", "\u00A78");
        replacements.put("<blue>", "\u00A79");
        replacements.put("<green>", "\u00A7a");
        replacements.put("<aqua>", "\u00A7b");
        replacements.put("<red>", "\u00A7c");
        replacements.put("<light_purple>", "\u00A7d");
        replacements.put("<yellow>", "\u00A7e");
        replacements.put("<white>", "\u00A7f");
        replacements.put("<bold>", "\u00A7l");
        replacements.put("<italic>", "\u00A7o");
        replacements.put("<underlined>", "\u00A7n");
        replacements.put("<strikethrough>", "\u00A7m");
        replacements.put("<obfuscated>", "\u00A7k");
        replacements.put("<reset>", "\u00A7r");

        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
            // Turns the key "<red>" into "</red>" and deletes every copy of it.
            text = text.replace(entry.getKey().replace("<", "</"), "");
        }

        // The escaped form of "\<red>" survives this step: after the placeholder swap the text
        // reads "red>" with no '<', so the final result is the literal "<red>".
        text = MINI_TAG_PATTERN.matcher(text).replaceAll("");
        // Escaped characters and the "&lt;" "&gt;" entities show as the characters they stand for.
        return text.replace('\uE000', '<').replace('\uE001', '\\').replace("&lt;", "<").replace("&gt;", ">");
    }
}
