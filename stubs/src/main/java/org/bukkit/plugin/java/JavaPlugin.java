// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /**
     * Called once by the server that loads the plug-in, before it is enabled.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // A plain named logger under the server's, without the "[name]" prefix that Bukkit's
        // PluginLogger adds to each record.
        this.logger = Logger.getLogger(description.getName());
        logger.setParent(server.getLogger());
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            Object usage = e.getValue().get("usage");
            commands.put(e.getKey(), new PluginCommand(e.getKey(), usage == null ? null : usage.toString(), this));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /**
     * Null for a command that plugin.yml does not declare.
     */
    public PluginCommand getCommand(String name) {
        // Only declared names are found here; Bukkit's lookup also resolves aliases and the
        // "plugin:command" form.
        return commands.get(name.toLowerCase());
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The flag changes before onEnable runs and before onDisable runs.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }
}
