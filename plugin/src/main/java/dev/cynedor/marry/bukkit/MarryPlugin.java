/*
 * Builds the plugin's components in a fixed order on enable and tears them down on disable. The
 * platform has to exist before the core is initialised, the index rebuild hook is installed before
 * data is loaded, and a failed load disables the plugin before sessions, listeners, commands and
 * the proximity timer exist. The getters return null for any component not yet built.
 */
package dev.cynedor.marry.bukkit;

import dev.cynedor.marry.common.MarryCore;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class MarryPlugin extends JavaPlugin {
    private BukkitPlatform platform;
    private MarriageDataStore dataStore;
    private MarryProximityIndex proximityIndex;
    private MarrySessions sessions;
    private MarryTeleportWarmups teleportWarmups;
    private EconomyBridge economyBridge;
    private MarryCommands commandBundle;

    @Override
    public void onEnable() {
        platform = new BukkitPlatform(this);
        // The core is given the platform before metrics, commands or the data store are created.
        MarryCore.getInstance().init(platform);
        platform.setupMetrics();
        commandBundle = new MarryCommands(this);
        dataStore = new MarriageDataStore(this);
        proximityIndex = new MarryProximityIndex(this);
        // The hook is installed before load() runs, so the store can trigger a full index rebuild
        // whenever it calls it.
        dataStore.setProximityRebuildHook(new Runnable() {
            @Override
            public void run() {
                proximityIndex.rebuild();
            }
        });
        try {
            dataStore.load();
        } catch (Exception e) {
            getLogger().severe("Could not load data.yml — disabling plugin: " + e.getMessage());
            e.printStackTrace();
            // Returning here leaves sessions, warmups and economy null, which is why onDisable
            // checks for null.
            setEnabled(false);
            return;
        }
        sessions = new MarrySessions();
        teleportWarmups = new MarryTeleportWarmups(this);
        economyBridge = new EconomyBridge(getServer(), getLogger());

        registerCommands(commandBundle);
        // The listener is registered only after sessions, warmups and the index exist, because
        // every handler calls their getters.
        getServer().getPluginManager().registerEvents(new MarryListeners(this), this);

        // Timer period comes from config, with a default of 60 and a floor of 10 ticks. The first
        // run waits at most 40 ticks: a period of 60 starts after 40 ticks and then repeats every
        // 60.
        long periodTicks = MarryCore.getInstance().getConfig().getLong(60L, "marry", "proximity", "effect-interval-ticks");
        if (periodTicks < 10L) {
            periodTicks = 10L;
        }
        // The task gets the same period the timer uses, so its tick counter advances by the real
        // number of ticks per run.
        platform.runTimer(Math.min(periodTicks, 40L), periodTicks, new MarryProximityTask(this, periodTicks));
        MarryCore.getInstance().onEnable();
    }

    private void registerCommands(MarryCommands commands) {
        hook("marry", commands);
        hook("hug", commands);
        hook("cuddle", commands);
        hook("poke", commands);
        hook("mc", commands);
    }

    /**
     * A name missing from plugin.yml is logged and skipped. The other commands still register.
     */
    private void hook(String name, MarryCommands commands) {
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            getLogger().warning("Command /" + name + " missing from plugin.yml — skipping registration.");
            return;
        }
        cmd.setExecutor(commands);
        cmd.setTabCompleter(commands);
    }

    /**
     * Pending warmups are cancelled before the final save, and the core is told last.
     */
    @Override
    public void onDisable() {
        if (teleportWarmups != null) {
            teleportWarmups.cancelAllSilently();
        }
        if (dataStore != null) {
            dataStore.saveImmediate();
        }
        MarryCore.getInstance().onDisable();
    }

    /**
     * Replaces the bridge, so getEconomy returns the new one from then on.
     */
    public void refreshEconomy() {
        this.economyBridge = new EconomyBridge(getServer(), getLogger());
    }

    public BukkitPlatform getPlatform() {
        return platform;
    }

    public MarriageDataStore getDataStore() {
        return dataStore;
    }

    public MarryProximityIndex getProximityIndex() {
        return proximityIndex;
    }

    public MarrySessions getSessions() {
        return sessions;
    }

    public MarryTeleportWarmups getTeleportWarmups() {
        return teleportWarmups;
    }

    public EconomyBridge getEconomy() {
        return economyBridge;
    }
}
