// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event;

/**
 * Handlers run in declaration order, LOWEST first and MONITOR last.
 */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
