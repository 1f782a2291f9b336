// Stand-in for the Bukkit API (no registry here serves it): dotted paths over nested sections.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    /**
     * This stub has no default values, so contains and isSet give the same answer; in Bukkit,
     * contains also counts values set as defaults.
     */
    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return lookup(path) != null;
    }

    @Override
    public Object get(String path) {
        return lookup(path);
    }

    private Object lookup(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.lookup(path.substring(dot + 1)) : null;
    }

    /**
     * A null value removes the path; nested maps become sections.
     */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value instanceof Map<?, ?> nested ? fromMap(nested) : value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection)) {
            if (value == null) {
                return;
            }
            child = new MemorySection();
            map.put(head, child);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0D;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean flag ? flag : def;
    }

    /**
     * Every non-null item becomes its toString here, while Bukkit keeps only strings and primitive
     * wrappers such as numbers and booleans, and skips items like nested maps.
     */
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    out.add(item.toString());
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection section ? section : null;
    }

    private static MemorySection fromMap(Map<?, ?> source) {
        MemorySection section = new MemorySection();
        section.fill(source);
        return section;
    }

    /**
     * Adds the entries of nested maps, read from a file, as values and sections.
     */
    protected void fill(Map<?, ?> source) {
        for (Map.Entry<?, ?> e : source.entrySet()) {
            map.put(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> nested ? fromMap(nested) : e.getValue());
        }
    }

    /**
     * Plain nested maps, for writing.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection section ? section.toMap() : e.getValue());
        }
        return out;
    }
}
