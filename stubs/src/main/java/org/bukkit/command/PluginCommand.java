// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name, usage);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /**
     * A false answer from the executor prints the usage, with {@code <command>} as the label.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws for a disabled plugin and falls back to the plugin as executor; here both
        // cases print "Unknown command.", and no permission check runs.
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        boolean success = executor.onCommand(sender, this, label, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owner.isEnabled() || completer == null) {
            return Collections.emptyList();
        }
        List<String> found = completer.onTabComplete(sender, this, alias, args);
        return found == null ? Collections.emptyList() : found;
    }
}
