/*
 * Routes server events into the plugin's stores and services. Chat is diverted to the partner
 * channel or given a heart prefix, damage between partners is cancelled, shared-chest contents are
 * saved on close or quit, join and quit update the proximity index, and moves feed teleport
 * warmups. Chat arrives off the main thread, so every store write and message send from that
 * handler is queued through runSync, while the reads happen in place.
 */
package dev.cynedor.marry.bukkit;

import dev.cynedor.marry.bukkit.model.MarriageRecord;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit listeners for partner chat, the partner PvP guard, shared chest persistence,
 * teleport warmup movement checks and presence indexing for the proximity aura.
 */
public final class MarryListeners implements Listener {
    private final MarryPlugin plugin;

    public MarryListeners(MarryPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The partner channel is active only while the player's toggle is on and the CHAT_PARTNER
     * permission is still held.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPartnerChatChannel(AsyncPlayerChatEvent event) {
        MarriageDataStore store = plugin.getDataStore();
        final Player p = event.getPlayer();
        final boolean mayPartnerChannel = p.hasPermission(MarryPermissions.CHAT_PARTNER);
        final boolean partnerChannelActive = store.isPartnerChatEnabled(p.getUniqueId()) && mayPartnerChannel;
        // This matches a toggle that is still on after the permission was lost, and switches the
        // stored toggle off on the main thread.
        if (!partnerChannelActive && store.isPartnerChatEnabled(p.getUniqueId()) && !mayPartnerChannel) {
            plugin.getPlatform().runSync(() -> store.setPartnerChatEnabled(p.getUniqueId(), false));
        }
        if (!partnerChannelActive) {
            /*
             * Public chat — prepend the heart prefix when heart chat is enabled and permitted.
             * A legacy colour holds to the end of the line, so it is reset after the prefix.
             */
            if (store.isHeartChatEnabled(p.getUniqueId()) && p.hasPermission(MarryPermissions.HEART)) {
                event.setFormat(plugin.getPlatform().toLegacySectionColors(store.heartFormat() + "<reset>") + event.getFormat());
            }
            return;
        }
        // If the marriage is gone but the toggle is still on, the toggle is cleared and the method
        // returns without cancelling, so this message goes to public chat unchanged and without
        // the heart prefix.
        final UUID partner = store.getPartner(p.getUniqueId());
        if (partner == null) {
            plugin.getPlatform().runSync(() -> store.setPartnerChatEnabled(p.getUniqueId(), false));
            return;
        }
        // The partner is looked up here on the chat thread, and the sync task checks again whether
        // they are online before sending.
        final Player partnerPlayer = Bukkit.getPlayer(partner);
        final String message = event.getMessage();
        final String formatted = Texts.prefixed("<gold>[Partner whisper]</gold> <white>" + p.getDisplayName()
                + "</white><dark_gray>: <gray>" + safePlain(message));
        // Cancelling keeps the whisper out of public chat. The sender always gets a copy, and the
        // partner gets one only if online when the queued task runs.
        event.setCancelled(true);
        final UUID actor = p.getUniqueId();
        plugin.getPlatform().runSync(() -> {
            plugin.getPlatform().sendMessage(actor, formatted);
            if (partnerPlayer != null && partnerPlayer.isOnline()) {
                plugin.getPlatform().sendMessage(partner, formatted);
            } else {
                plugin.getPlatform().sendMessage(actor, Texts.prefixed("<yellow>Your partner is not online yet — they'll miss this whisper.</yellow>"));
            }
        });
    }

    /**
     * A null message becomes empty. Longer text is cut to its first 256 chars before escaping, so
     * the result is at most 512 chars when every char gets a backslash.
     */
    private static String safePlain(String message) {
        if (message == null) {
            return "";
        }
        final int maxLen = Math.min(message.length(), 256);
        return escapeTags(message.substring(0, maxLen));
    }

    /**
     * Puts a backslash before every '<' and '\' so player text cannot open markup tags in Texts.prefixed,
     * e.g. "a<b" becomes "a\<b". Escaping the backslash too stops a typed "\<" from cancelling the
     * escape.
     */
    private static String escapeTags(String text) {
        final StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '<' || c == '\\') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Resolves a player attacker from a direct hit or from a projectile that player shot, then
     * looks up the attacker's marriage.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMarriedPvp(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        final Player attacker = resolvePlayerAttacker(event.getDamager());
        if (attacker == null) {
            return;
        }
        /*
         * Cancel PvP between partners while the marriage's PvP toggle is off.
         */
        MarriageDataStore store = plugin.getDataStore();
        MarriageRecord marriage = store.getMarriage(attacker.getUniqueId());
        if (marriage == null) {
            return;
        }
        // The guard applies only when the victim is the attacker's own partner, not the attacker.
        if (victim.getUniqueId().equals(attacker.getUniqueId()) || !marriage.involves(victim.getUniqueId())) {
            return;
        }
        // The event is cancelled only while the marriage has PvP between partners switched off.
        if (!marriage.isPvpBetweenPartners()) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at MONITOR even for cancelled events. Whatever inventory closes while the player has a
     * chest key registered is written under that key. Clearing the session afterwards also
     * releases the couple's chest lease.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSharedChestClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player p)) {
            return;
        }
        final String key = plugin.getSessions().activeChest(p);
        if (key == null) {
            return;
        }
        // The item stacks are cloned so that later changes to the live inventory do not alter the
        // stored snapshot.
        final ItemStack[] snapshot = duplicate(event.getInventory().getContents());
        plugin.getDataStore().setSharedChestContents(key, snapshot);
        plugin.getSessions().clearChest(p);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onQuit(PlayerQuitEvent event) {
        final Player quitter = event.getPlayer();
        final MarrySessions sessions = plugin.getSessions();
        final String chestKey = sessions.activeChest(quitter);
        /*
         * Snapshot the currently open shared chest before clearing session state.
         */
        if (chestKey != null) {
            // The top inventory is saved only if it has 54 slots. Any throwable is swallowed, so
            // the session cleanup below still runs.
            try {
                final InventoryView view = quitter.getOpenInventory();
                if (view != null) {
                    final Inventory top = view.getTopInventory();
                    if (top != null && top.getSize() == 54) {
                        plugin.getDataStore().setSharedChestContents(chestKey, duplicate(top.getContents()));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Removes the quitter's proposals, divorce confirmation, teleport cooldown and chest lease
        // before the proximity index drops the couple.
        sessions.clearForLogout(quitter.getUniqueId());
        plugin.getProximityIndex().onQuit(quitter);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoinProximity(PlayerJoinEvent event) {
        plugin.getProximityIndex().onJoin(event.getPlayer());
    }

    /**
     * Moves with no destination are ignored. Every other move is passed to the warmups, which
     * decide whether a pending teleport is affected.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMoveTeleportWarmup(PlayerMoveEvent event) {
        if (event.getTo() == null) {
            return;
        }
        plugin.getTeleportWarmups().handleMove(event.getPlayer(), event.getTo());
    }

    /**
     * Returns null for any damager that is not a player and not a projectile shot by a player.
     */
    private Player resolvePlayerAttacker(Entity damager) {
        if (damager instanceof Player p) {
            return p;
        }
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) {
            return p;
        }
        return null;
    }

    /**
     * Copies element by element and keeps null slots as null, so the result has the same length
     * and slot positions.
     */
    private ItemStack[] duplicate(ItemStack[] contents) {
        final ItemStack[] clone = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            clone[i] = contents[i] == null ? null : contents[i].clone();
        }
        return clone;
    }
}
