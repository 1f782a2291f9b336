/*
 * Delays a callback for a player by a scheduled Bukkit task and drops it if the player changes
 * world or drifts too far horizontally before it fires. start records the starting location,
 * squared radius and task in a per-player State. A movement handler is expected to feed
 * handleMove, which compares each new position against that State and cancels with a chat message.
 * Each player has at most one pending warmup, because start first cancels any earlier one
 * silently. The scheduled callback only runs onComplete if its map entry is still present and the
 * player is online.
 */
package dev.cynedor.marry.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class MarryTeleportWarmups {

    private final MarryPlugin plugin;

    /**
     * Presence of a key means a warmup is pending; removing the entry is how cancellation is
     * signalled to the already scheduled callback.
     */
    private final Map<UUID, State> active = new ConcurrentHashMap<>();

    public MarryTeleportWarmups(MarryPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isWarming(UUID player) {
        return active.containsKey(player);
    }

    public void start(Player player, long delayTicks, double standStillHorizBlocks, Runnable onComplete) {
        // Clears any previous warmup first, so an older callback cannot also fire.
        cancelWithoutMessage(player.getUniqueId());
        // Zero or negative delay runs onComplete immediately on the calling thread, and no entry
        // is recorded.
        if (delayTicks <= 0L) {
            onComplete.run();
            return;
        }
        Location start = player.getLocation().clone();
        // The radius is floored at 0.05 blocks, so 0 still tolerates tiny jitter; 0.5 gives
        // radiusSq 0.25.
        double radius = Math.max(0.05, standStillHorizBlocks);
        double radiusSq = radius * radius;
        UUID id = player.getUniqueId();
        Runnable wrapped =
                new Runnable() {
                    @Override
                    public void run() {
                        // A null result means this warmup was cancelled or replaced meanwhile;
                        // removing here also clears the entry before onComplete runs.
                        if (active.remove(id) == null) {
                            return;
                        }
                        if (!player.isOnline()) {
                            return;
                        }
                        onComplete.run();
                    }
                };
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, wrapped, delayTicks);
        active.put(id, new State(start, radiusSq, task));
    }

    public void cancelWithoutMessage(UUID playerId) {
        State gone = active.remove(playerId);
        if (gone != null && gone.task != null) {
            gone.task.cancel();
        }
    }

    public void cancelWithMessage(UUID playerId, String miniMessage) {
        State gone = active.remove(playerId);
        if (gone != null && gone.task != null) {
            gone.task.cancel();
        }
        // Cancellation happens regardless, but a message is sent only to an online player and only
        // when the text is non-empty.
        Player p = Bukkit.getPlayer(playerId);
        if (p != null && miniMessage != null && !miniMessage.isEmpty()) {
            plugin.getPlatform().sendMessage(playerId, Texts.prefixed(miniMessage));
        }
    }

    public void handleMove(Player player, Location to) {
        UUID id = player.getUniqueId();
        State state = active.get(id);
        if (state == null) {
            return;
        }
        // A world change cancels whatever the distance.
        if (!state.start.getWorld().equals(to.getWorld())) {
            cancelWithMessage(id, "<yellow>Teleport cancelled.</yellow>");
            return;
        }
        double dx = to.getX() - state.start.getX();
        double dz = to.getZ() - state.start.getZ();
        // Y is ignored and squared distances avoid a square root: moving from x=0,z=0 to
        // x=0.3,z=0.4 gives 0.25, which cancels when the radius is 0.4 (0.16).
        if (dx * dx + dz * dz > state.maxHorizMoveSq) {
            cancelWithMessage(id, "<yellow>Teleport cancelled — stand still.</yellow>");
        }
    }

    public void cancelAllSilently() {
        // Keys are copied to an array first because cancelWithoutMessage removes entries while the
        // loop runs.
        for (UUID id : active.keySet().toArray(new UUID[0])) {
            cancelWithoutMessage(id);
        }
    }

    private static final class State {
        private final Location start;
        private final double maxHorizMoveSq;
        private final BukkitTask task;

        State(Location start, double maxHorizMoveSq, BukkitTask task) {
            this.start = start;
            this.maxHorizMoveSq = maxHorizMoveSq;
            this.task = task;
        }
    }
}
