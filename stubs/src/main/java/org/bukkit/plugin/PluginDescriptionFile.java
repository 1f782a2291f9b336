// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The plugin.yml fields the host reads: name, version, main, commands and permissions.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = Collections.emptyMap();
        this.permissions = Collections.emptyMap();
    }

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        // A missing key becomes the text "null" here, where Bukkit throws
        // InvalidDescriptionException.
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        this.commands = nested(yaml.get("commands"));
        this.permissions = nested(yaml.get("permissions"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> nested(Object raw) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> inner
                        ? (Map<String, Object>) inner : Collections.emptyMap());
            }
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /**
     * Each node with its attributes, such as "default".
     */
    public Map<String, Map<String, Object>> getPermissions() {
        // Bukkit returns a list of Permission objects instead of this map.
        return permissions;
    }
}
