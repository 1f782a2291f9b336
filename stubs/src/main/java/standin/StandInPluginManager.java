// Stand-in for a Bukkit server's plug-in manager (none can be had here): plug-ins, their commands,
// permission defaults and @EventHandler dispatch.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {
    private final Logger logger;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    StandInPluginManager(Logger logger) {
        this.logger = logger;
    }

    void add(JavaPlugin plugin) {
        plugins.add(plugin);
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getPermissions().entrySet()) {
            permissionDefaults.put(e.getKey(), String.valueOf(e.getValue().getOrDefault("default", "op")));
        }
    }

    List<JavaPlugin> plugins() {
        return plugins;
    }

    /**
     * "true", "false", "op" or "not op"; a node no plugin.yml declares is for operators.
     */
    String permissionDefault(String node) {
        return permissionDefaults.getOrDefault(node, "op");
    }

    PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned, so a private or
        // package-private @EventHandler is never registered here, unlike Bukkit, which also scans
        // declared methods and refuses a plugin that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registration(listener, method, annotation, plugin));
            }
        }
    }

    /**
     * Runs handlers LOWEST to MONITOR; ignoreCancelled handlers skip an event already cancelled.
     */
    @Override
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Registration handler : new ArrayList<>(handlers)) {
                if (handler.annotation.priority() != priority || !handler.plugin.isEnabled()
                        || !handler.method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                if (handler.annotation.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                    continue;
                }
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException | IllegalAccessException failure) {
                    Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
                    logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                            + " to " + handler.plugin.getName() + ": " + cause, cause);
                }
            }
        }
    }

    private record Registration(Listener listener, Method method, EventHandler annotation, Plugin plugin) {
    }
}
