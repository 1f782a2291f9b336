package dev.cynedor.marry.common;

import java.nio.file.Path;
import java.util.UUID;

/**
 * Runtime capabilities supplied by the active platform adapter.
 */
public interface Platform {
    String getPlatformName();

    String getPluginVersion();

    Path getConfigDirectory();

    /**
     * Callers pass MiniMessage tags here as well as plain text.
     */
    void log(String message);

    void broadcast(String message);

    void runAsync(Runnable task);

    /**
     * Runs the given task synchronously on the platform.
     */
    void runSync(Runnable task);

    /**
     * Schedules a repeating task on the platform scheduler.
     */
    void runTimer(long delayTicks, long periodTicks, Runnable task);

    /**
     * Receives MiniMessage strings, usually with the Texts prefix, e.g. from the teleport warmup
     * cancellation.
     */
    void sendMessage(UUID playerId, String message);
}
