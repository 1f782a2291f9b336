// Stand-in for the Bukkit API (no registry here serves it): YAML files through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends MemorySection {
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /**
     * A missing file gives an empty configuration; so does an unreadable one, after a log line.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) {
            return config;
        }
        try {
            config.load(file);
        } catch (Exception exception) {
            Logger log = Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getGlobal();
            log.log(Level.SEVERE, "Cannot load " + file + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
        return config;
    }

    /**
     * Unlike loadConfiguration, throws when the file is missing or not valid YAML.
     */
    public void load(File file) throws IOException, InvalidConfigurationException {
        // A missing file throws NoSuchFileException here, where Bukkit's load(File) throws
        // FileNotFoundException; both are IOExceptions.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            if (root instanceof Map<?, ?> map) {
                fill(map);
            } else if (root != null) {
                throw new InvalidConfigurationException("top level is not a map");
            }
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage());
        }
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    @Override
    public Object get(String path) {
        Object value = super.get(path);
        return value != null ? value : defaults.get(path);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults()) {
            for (Map.Entry<String, Object> e : defaults.entrySet()) {
                if (!isSet(e.getKey())) {
                    set(e.getKey(), e.getValue());
                }
            }
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setAllowUnicode(true);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (options.header() != null) {
                for (String line : options.header().split("\n")) {
                    writer.write("# " + line + "\n");
                }
            }
            new Yaml(dumper).dump(toMap(), writer);
        }
    }
}
