/*
 * Static helpers shared by the Bukkit command handlers: joining arguments into text, reading page
 * numbers, finding the nearest other player, sending a message to players within a radius,
 * locale-stable lowercasing and resolving a name to a UUID, display name and player handle.
 */
package dev.cynedor.marry.bukkit;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Shared parsing / broadcast helpers for Bukkit command execution.
 */
final class MarryCommandSupport {

    private MarryCommandSupport() {
    }

    /**
     * Joins from startInclusive with single spaces. Example: args ["set","hello","there"] with
     * start 1 gives "hello there"; a start at or past the end gives "".
     */
    static String joinFrom(String[] args, int startInclusive) {
        if (args.length <= startInclusive) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = startInclusive; i < args.length; i++) {
            if (i > startInclusive) {
                builder.append(' ');
            }
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Anything unparsable, including null, and any value below 1 become page 1. Example: "0" and
     * "-3" give 1, "abc" gives 1, "4" gives 4.
     */
    static int parsePage(String raw) {
        try {
            int parsed = Integer.parseInt(raw);
            return Math.max(1, parsed);
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Searches only the source's world and compares squared distances, so no square roots are
     * needed. Equal distances keep the earlier candidate; null when no one else is within the
     * radius.
     */
    static Player nearestOtherPlayer(Player source, double radiusBlocks) {
        double radiusSquared = radiusBlocks * radiusBlocks;
        Player nearest = null;
        double bestDistance = Double.MAX_VALUE;
        List<Player> candidates = source.getWorld().getPlayers();
        for (Player candidate : candidates) {
            if (candidate.getUniqueId().equals(source.getUniqueId())) {
                continue;
            }
            double distanceSquared = candidate.getLocation().distanceSquared(source.getLocation());
            if (distanceSquared > radiusSquared) {
                continue;
            }
            if (distanceSquared < bestDistance) {
                bestDistance = distanceSquared;
                nearest = candidate;
            }
        }
        return nearest;
    }

    static void broadcastAction(Location center, double radiusBlocks, BukkitPlatform platform, String miniMessage) {
        if (center == null || center.getWorld() == null) {
            return;
        }
        double radiusSquared = radiusBlocks * radiusBlocks;
        // A zero or negative radius sends nothing. Otherwise the range check is inclusive, so a
        // player exactly on the edge is included.
        if (radiusBlocks <= 0D) {
            return;
        }
        for (Player viewer : center.getWorld().getPlayers()) {
            if (viewer.getLocation().distanceSquared(center) <= radiusSquared) {
                platform.sendMessage(viewer.getUniqueId(), miniMessage);
            }
        }
    }

    static String lower(String value) {
        // Locale.US keeps the result independent of the server's default locale; null becomes "".
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    static OfflinePlayerLike resolveOffline(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        // An exact online name wins; otherwise Bukkit's offline lookup is used and its result
        // wrapped as is.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return new OfflinePlayerLike(online.getUniqueId(), online.getName(), online);
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return new OfflinePlayerLike(offline.getUniqueId(), offline.getName(), offline);
    }

    static final class OfflinePlayerLike {
        final UUID uuid;
        final String name;
        final OfflinePlayer handle;

        OfflinePlayerLike(UUID uuid, String name, OfflinePlayer handle) {
            this.uuid = uuid;
            // A player with no known name is shown as "<unknown>".
            this.name = name == null ? "<unknown>" : name;
            this.handle = handle;
        }
    }
}
