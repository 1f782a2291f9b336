/*
 * Holds the players' timed state in memory only, in concurrent maps: pending proposals keyed by
 * target, divorce confirmation deadlines, teleport cooldown ends, each player's open shared-chest
 * key and one chest lease per couple. Expired proposals are dropped when read and also by the
 * periodic prune. Chest state is released through clearChest or clearForLogout.
 */
package dev.cynedor.marry.bukkit;

import dev.cynedor.marry.common.MarryCore;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Session state — proposal clocks, divorce confirmation deadlines, teleport cooldown
 * clocks and shared-chest leases keyed by couple.
 */
public final class MarrySessions {
    /**
     * Keyed by target, so each player has at most one pending proposal, and a newer one replaces
     * the old.
     */
    private final Map<UUID, PendingProposal> incomingByTarget = new ConcurrentHashMap<>();
    private final Map<UUID, Long> teleportCooldownEnds = new ConcurrentHashMap<>();
    private final Map<UUID, Long> divorceConfirmDeadline = new ConcurrentHashMap<>();
    private final Map<UUID, String> openChestKey = new ConcurrentHashMap<>();
    /**
     * At most one partner accesses a given shared-chest inventory at a time.
     */
    private final Map<String, UUID> coupleChestLease = new ConcurrentHashMap<>();

    /**
     * Drops proposals and divorce deadlines at or before now. Teleport cooldowns are not pruned
     * here.
     */
    public synchronized void pruneExpiredProposalClocks(long nowMillis) {
        Iterator<Map.Entry<UUID, PendingProposal>> iterator = incomingByTarget.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingProposal> e = iterator.next();
            if (e.getValue().expiresMillis <= nowMillis) {
                iterator.remove();
            }
        }
        Iterator<Map.Entry<UUID, Long>> divorceIterator = divorceConfirmDeadline.entrySet().iterator();
        while (divorceIterator.hasNext()) {
            Map.Entry<UUID, Long> e = divorceIterator.next();
            if (e.getValue() <= nowMillis) {
                divorceIterator.remove();
            }
        }
    }

    /**
     * With the default timeout of 60 s, the proposal expires 60 000 ms after it is registered.
     */
    public void registerProposal(UUID from, UUID target) {
        long timeoutSeconds = marryConfigSeconds("proposal-timeout-seconds", 60);
        incomingByTarget.put(target, new PendingProposal(from, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    /**
     * An expired entry is removed on read and reported as null.
     */
    public PendingProposal getIncoming(UUID player) {
        PendingProposal p = incomingByTarget.get(player);
        if (p != null && p.expiresMillis <= System.currentTimeMillis()) {
            incomingByTarget.remove(player);
            return null;
        }
        return p;
    }

    /**
     * Does not remove an expired entry; it only reports it as absent.
     */
    public boolean hasOutgoingProposal(UUID proposer, UUID proposedTarget) {
        PendingProposal awaiting = incomingByTarget.get(proposedTarget);
        return awaiting != null && awaiting.from.equals(proposer)
                && awaiting.expiresMillis > System.currentTimeMillis();
    }

    public void clearIncoming(UUID target) {
        incomingByTarget.remove(target);
    }

    public void queueDivorceConfirmation(UUID actor) {
        long seconds = marryConfigSeconds("divorce-confirm-timeout-seconds", 60);
        divorceConfirmDeadline.put(actor, System.currentTimeMillis() + seconds * 1000L);
    }

    /**
     * The check is one-shot, because the deadline is removed even when it has passed. A deadline
     * exactly equal to now still counts as confirmed here.
     */
    public boolean finalizeDivorceIfConfirmed(UUID actor) {
        Long deadline = divorceConfirmDeadline.remove(actor);
        return deadline != null && deadline >= System.currentTimeMillis();
    }

    /**
     * A configured cooldown of zero or less turns the check off, even for an end time recorded
     * earlier.
     */
    public boolean teleportOnCooldown(UUID player) {
        long cooldownSeconds = MarryCore.getInstance().getConfig().getLong(120L, "marry", "teleport-cooldown-seconds");
        Long end = teleportCooldownEnds.get(player);
        return end != null && end > System.currentTimeMillis() && cooldownSeconds > 0L;
    }

    /**
     * Ignores the config and reports 0 when no end time is recorded or it has passed.
     */
    public long teleportCooldownRemainingMs(UUID player) {
        Long end = teleportCooldownEnds.get(player);
        if (end == null) {
            return 0L;
        }
        return Math.max(0L, end - System.currentTimeMillis());
    }

    /**
     * With the default 120 s, the cooldown ends at now + 120 000 ms.
     */
    public void markTeleport(UUID player) {
        long cooldownSeconds = MarryCore.getInstance().getConfig().getLong(120L, "marry", "teleport-cooldown-seconds");
        teleportCooldownEnds.put(player, System.currentTimeMillis() + cooldownSeconds * 1000L);
    }

    /**
     * Tries to lease the couple's shared chest for {@code viewer} (reentrant for the same UUID).
     */
    public boolean tryTakeCoupleChestLease(String marriageKey, UUID viewer) {
        UUID existing = coupleChestLease.putIfAbsent(marriageKey, viewer);
        return existing == null || existing.equals(viewer);
    }

    /** Returns who holds the exclusive shared-chest session for this couple, if anyone. */
    public UUID getCoupleChestLessee(String marriageKey) {
        return coupleChestLease.get(marriageKey);
    }

    /**
     * Removes the lease only if this viewer holds it, so one partner cannot release the other's
     * lease.
     */
    public void releaseCoupleChestLease(String marriageKey, UUID viewer) {
        coupleChestLease.remove(marriageKey, viewer);
    }

    public void registerChestSession(Player player, String marriageKey) {
        openChestKey.put(player.getUniqueId(), marriageKey);
    }

    public String activeChest(Player player) {
        return openChestKey.get(player.getUniqueId());
    }

    public void clearChest(Player player) {
        String key = openChestKey.remove(player.getUniqueId());
        if (key != null) {
            releaseCoupleChestLease(key, player.getUniqueId());
        }
    }

    /**
     * Drops proposals sent to and from the player. The teleport cooldown is cleared as well, so it
     * does not carry over to the next login.
     */
    public void clearForLogout(UUID playerId) {
        incomingByTarget.remove(playerId);
        Iterator<Map.Entry<UUID, PendingProposal>> iterator = incomingByTarget.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().from.equals(playerId)) {
                iterator.remove();
            }
        }
        divorceConfirmDeadline.remove(playerId);
        teleportCooldownEnds.remove(playerId);
        String chestMarriageKey = openChestKey.remove(playerId);
        if (chestMarriageKey != null) {
            releaseCoupleChestLease(chestMarriageKey, playerId);
        }
    }

    /**
     * The config value is read as a long and truncated to int.
     */
    private int marryConfigSeconds(String key, int fallback) {
        return (int) MarryCore.getInstance().getConfig().getLong(fallback, "marry", key);
    }
}
