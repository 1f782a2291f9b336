// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    /**
     * Package-private here and below, though public in Bukkit.
     */
    String header() {
        return header;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }
}
