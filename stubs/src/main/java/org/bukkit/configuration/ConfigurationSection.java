// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Only a subset of Bukkit's ConfigurationSection methods is declared.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    void set(String path, Object value);

    String getString(String path);

    long getLong(String path);

    double getDouble(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
