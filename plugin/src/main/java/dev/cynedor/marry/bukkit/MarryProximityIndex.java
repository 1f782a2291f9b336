/*
 * Keeps the set of marriage keys whose partners are both online. Join and quit update it one
 * marriage at a time, and rebuild re-derives it from all online players when the data store calls
 * the hook. The proximity task reads it each run. A concurrent key set lets that read happen while
 * updates land.
 */
package dev.cynedor.marry.bukkit;

import dev.cynedor.marry.bukkit.model.MarriageRecord;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Tracks which stored marriages currently have both partners online, so the proximity
 * task does not have to walk all online players each tick.
 */
public final class MarryProximityIndex {
    private final MarryPlugin plugin;
    private final Set<String> bothPartnersOnline = ConcurrentHashMap.newKeySet();

    public MarryProximityIndex(MarryPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns a read-only live view, not a copy. Iteration follows the concurrent set's weakly
     * consistent rules and never throws for concurrent changes.
     */
    public Set<String> snapshotActiveMarriageKeys() {
        return Collections.unmodifiableSet(bothPartnersOnline);
    }

    /**
     * Both partners of a couple evaluate to the same key, and the set keeps it only once.
     */
    public void rebuild() {
        bothPartnersOnline.clear();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            applyPresence(p.getUniqueId());
        }
    }

    /**
     * The joiner's partner is evaluated as well. Both evaluations reach the same result for the
     * shared key.
     */
    public void onJoin(Player player) {
        applyPresence(player.getUniqueId());
        MarriageRecord mr = plugin.getDataStore().getMarriage(player.getUniqueId());
        if (mr != null) {
            applyPresence(mr.partnerOf(player.getUniqueId()));
        }
    }

    /**
     * Removes the key directly without checking presence. A couple with no stored marriage is left
     * untouched.
     */
    public void onQuit(Player player) {
        MarriageRecord mr = plugin.getDataStore().getMarriage(player.getUniqueId());
        if (mr != null) {
            bothPartnersOnline.remove(mr.getKey());
        }
    }

    /**
     * Adds the key only when this player and their partner are both online. For example, if A is
     * online and B is offline, the key is removed.
     */
    private void applyPresence(UUID uuid) {
        if (uuid == null) {
            return;
        }
        MarriageDataStore store = plugin.getDataStore();
        MarriageRecord mr = store.getMarriage(uuid);
        if (mr == null) {
            return;
        }
        Player self = plugin.getServer().getPlayer(uuid);
        if (self != null && self.isOnline()) {
            UUID partnerId = mr.partnerOf(uuid);
            Player partner = partnerId == null ? null : plugin.getServer().getPlayer(partnerId);
            if (partner != null && partner.isOnline()) {
                bothPartnersOnline.add(mr.getKey());
            } else {
                bothPartnersOnline.remove(mr.getKey());
            }
        } else {
            bothPartnersOnline.remove(mr.getKey());
        }
    }
}
