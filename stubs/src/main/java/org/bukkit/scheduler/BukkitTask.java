// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
