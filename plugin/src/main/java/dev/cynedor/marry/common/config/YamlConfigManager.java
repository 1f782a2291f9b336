package dev.cynedor.marry.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * ConfigManager over a YAML file of nested maps, read and written with SnakeYAML.
 */
public final class YamlConfigManager implements ConfigManager {

    private final Path file;
    private final String bundledResource;
    private Map<String, Object> root = new LinkedHashMap<>();

    public YamlConfigManager(Path file, String bundledResource) {
        this.file = file;
        this.bundledResource = bundledResource;
    }

    /**
     * Until the file exists, starts from the bundled resource of that name, or else from nothing.
     * The new values replace the old ones only once they parsed.
     */
    @Override
    public synchronized void load() {
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    root = asRoot(new Yaml().load(reader));
                }
                return;
            }
            try (InputStream bundled = YamlConfigManager.class.getClassLoader().getResourceAsStream(bundledResource)) {
                root = bundled == null ? new LinkedHashMap<>()
                        : asRoot(new Yaml().load(bundled));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> asRoot(Object loaded) {
        if (loaded == null) {
            return new LinkedHashMap<>();
        }
        if (!(loaded instanceof Map)) {
            throw new IllegalStateException(file.getFileName() + " must hold key: value pairs");
        }
        return (Map<String, Object>) loaded;
    }

    /**
     * Block style and UTF-8, so the heart format's ❤ stays readable.
     */
    @Override
    public synchronized void save() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new Yaml(options).dump(root, writer);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * A section that holds a plain value is left alone, so nothing the user wrote is overwritten.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized void setIfAbsent(Object value, String... path) {
        Map<String, Object> section = root;
        for (int i = 0; i < path.length - 1; i++) {
            Object next = section.computeIfAbsent(path[i], key -> new LinkedHashMap<String, Object>());
            if (!(next instanceof Map)) {
                return;
            }
            section = (Map<String, Object>) next;
        }
        section.putIfAbsent(path[path.length - 1], value);
    }

    /**
     * Null when any segment is missing or is not a section.
     */
    private synchronized Object get(String... path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    @Override
    public boolean getBoolean(boolean def, String... path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /**
     * The number getters take any Number, because YAML reads 60L back as an Integer.
     */
    @Override
    public int getInt(int def, String... path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public long getLong(long def, String... path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public double getDouble(double def, String... path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public String getString(String def, String... path) {
        Object value = get(path);
        return value instanceof String ? (String) value : def;
    }
}
