package dev.cynedor.marry.common.config;

/**
 * Nested configuration values. Every getter takes its default first, then the path segments, e.g.
 * getLong(60L, "marry", "proximity", "effect-interval-ticks").
 */
public interface ConfigManager {
    /**
     * Reads the backing file. A malformed file throws and leaves the previous values in place.
     */
    void load();

    void save();

    /**
     * Writes the value only where the path holds nothing yet.
     */
    void setIfAbsent(Object value, String... path);

    boolean getBoolean(boolean def, String... path);

    int getInt(int def, String... path);

    long getLong(long def, String... path);

    double getDouble(double def, String... path);

    String getString(String def, String... path);
}
