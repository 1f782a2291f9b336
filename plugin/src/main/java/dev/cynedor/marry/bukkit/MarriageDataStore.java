/*
 * Keeps all marriage-related player data in memory (marriages, spouse lookups, genders, chat
 * toggles, hug counts, priests, daily claim times and shared chests) and mirrors it to data.yml in
 * the plugin data folder. load replaces every map from disk and sets the file handle only after
 * the whole document parses. Each mutator changes a map and then calls scheduleAutosave, which
 * marks the store dirty and arranges one delayed write, so bursts of changes cost a single disk
 * write. Every write rebuilds the complete YAML document from the maps. Creating or removing a
 * marriage, and each load, also run the proximity rebuild hook.
 */
package dev.cynedor.marry.bukkit;

import dev.cynedor.marry.bukkit.model.Gender;
import dev.cynedor.marry.bukkit.model.MarriageHome;
import dev.cynedor.marry.bukkit.model.MarriageRecord;
import dev.cynedor.marry.bukkit.util.ItemStackSerialization;
import dev.cynedor.marry.common.MarryCore;
import dev.cynedor.marry.common.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Disk-backed marriage records ({@code data.yml}).
 *
 * <p>Mutations use <em>debounced</em> flushes ({@link #scheduleAutosave()});
 * {@link #saveImmediate()} writes synchronously.</p>
 */
public final class MarriageDataStore {

    private final MarryPlugin plugin;
    /**
     * Keyed by the canonical key from MarriageRecord.createKey; spouseKey must name the same keys,
     * and load, createMarriage and removeMarriage update both maps together.
     */
    private final Map<String, MarriageRecord> marriages = new HashMap<>();
    /**
     * Maps each married player to their marriage key. If load finds one player in two entries, the
     * entry read later wins.
     */
    private final Map<UUID, String> spouseKey = new HashMap<>();
    private final Map<UUID, Gender> genders = new HashMap<>();

    /**
     * Only explicit choices are stored here; a missing entry means the default applies, which for
     * heart prefix comes from config and for partner chat is off.
     */
    private final Map<UUID, Boolean> heartPrefixOverrides = new HashMap<>();
    private final Map<UUID, Boolean> partnerChatOverrides = new HashMap<>();
    private final Map<UUID, Long> hugsReceived = new HashMap<>();
    private final Set<UUID> priests = new HashSet<>();
    /**
     * Marriage key to the epoch-millisecond time of the couple's last daily claim.
     */
    private final Map<String, Long> coupleDailyClaims = new HashMap<>();
    /**
     * Marriage key to a 54-slot item array; the store keeps its own copies, never the caller's
     * array.
     */
    private final Map<String, ItemStack[]> sharedChests = new HashMap<>();

    /**
     * Null until a load completes; performDiskWriteQuietly refuses to write while it is null.
     */
    private File file;
    /**
     * Holds the last parsed document and is read only during load; saves build a fresh document
     * instead.
     */
    private YamlConfiguration yaml;

    /**
     * Rebuilds proximity indexes; run after {@link #load()} and whenever a marriage is
     * created or removed.
     */
    private volatile Runnable proximityRebuildHook;

    /**
     * Set when in-memory state has changes not yet written to disk.
     */
    private boolean dirty;

    /**
     * Non-null while a delayed flush is queued; its presence is what makes repeated
     * scheduleAutosave calls coalesce into one write.
     */
    private BukkitTask pendingSaveTask;

    public MarriageDataStore(MarryPlugin plugin) {
        this.plugin = plugin;
    }

    public void setProximityRebuildHook(Runnable hook) {
        this.proximityRebuildHook = hook;
    }

    /**
     * The volatile field is read once into a local so a concurrent setter cannot clear it between
     * the null check and the call. Errors are logged, not rethrown, so a failing hook cannot abort
     * load or createMarriage.
     */
    private void notifyProximityRebuildHook() {
        Runnable r = proximityRebuildHook;
        if (r == null) {
            return;
        }
        try {
            r.run();
        } catch (Throwable t) {
            plugin.getLogger().warning("Proximity index refresh failed: " + t.getMessage());
        }
    }

    public void load() throws IOException, InvalidConfigurationException {
        // Pending edits are written to the current file before the maps are cleared, otherwise
        // they would be lost; if that write fails an IOException leaves the in-memory data
        // untouched.
        persistDebouncedStateBeforeReplacingDataset();

        // The handle is set only once the whole file has parsed, so a save after a failed load
        // cannot write the part read so far over data.yml.
        file = null;
        File source = new File(plugin.getDataFolder(), "data.yml");
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        // load throws on broken YAML, where loadConfiguration would give an empty document.
        yaml = new YamlConfiguration();
        // With no file yet, the empty document yields an empty dataset on first run.
        if (source.exists()) {
            yaml.load(source);
        }

        // Clearing first makes a reload replace the dataset rather than merge into it.
        marriages.clear();
        spouseKey.clear();
        genders.clear();
        heartPrefixOverrides.clear();
        partnerChatOverrides.clear();
        hugsReceived.clear();
        priests.clear();
        coupleDailyClaims.clear();
        sharedChests.clear();

        ConfigurationSection marriagesSection = yaml.getConfigurationSection("marriages");
        if (marriagesSection != null) {
            for (String key : marriagesSection.getKeys(false)) {
                ConfigurationSection marriageNode = marriagesSection.getConfigurationSection(key);
                if (marriageNode == null) {
                    continue;
                }
                // A missing or malformed a/b value throws out of load, leaving the file unset.
                UUID partnerA = UUID.fromString(marriageNode.getString("a"));
                UUID partnerB = UUID.fromString(marriageNode.getString("b"));
                // The key is recomputed from the partner UUIDs instead of trusting the YAML
                // section name, so loaded records use the same key form as createMarriage.
                String normalizedKey = MarriageRecord.createKey(partnerA, partnerB);
                // Missing values read as 0 and false.
                long since = marriageNode.getLong("since");
                boolean pvp = marriageNode.getBoolean("pvp-between");

                MarriageHome home = null;
                // A home exists only when home-world is present; missing coordinates then read as
                // 0.
                if (marriageNode.contains("home-world")) {
                    home = new MarriageHome(
                            marriageNode.getString("home-world"),
                            marriageNode.getDouble("home-x"),
                            marriageNode.getDouble("home-y"),
                            marriageNode.getDouble("home-z"),
                            (float) marriageNode.getDouble("home-yaw"),
                            (float) marriageNode.getDouble("home-pitch"));
                }
                MarriageRecord record = new MarriageRecord(normalizedKey, partnerA, partnerB, since, pvp, home);
                marriages.put(normalizedKey, record);
                spouseKey.put(partnerA, normalizedKey);
                spouseKey.put(partnerB, normalizedKey);

                // Missing or empty payloads add no entry, and getSharedChestContents then hands
                // out 54 empty slots.
                String chestPayload = marriageNode.getString("shared-chest");
                if (chestPayload != null && !chestPayload.isEmpty()) {
                    sharedChests.put(normalizedKey, ItemStackSerialization.decode(chestPayload, 54));
                }
            }
        }

        loadUuidBooleanMap(yaml, "toggles.heart-prefix", heartPrefixOverrides);
        loadUuidBooleanMap(yaml, "toggles.partner-chat", partnerChatOverrides);

        ConfigurationSection hugs = yaml.getConfigurationSection("social.hugs-received");
        if (hugs != null) {
            for (String id : hugs.getKeys(false)) {
                hugsReceived.put(UUID.fromString(id), hugs.getLong(id));
            }
        }

        ConfigurationSection genderSection = yaml.getConfigurationSection("profile.genders");
        if (genderSection != null) {
            for (String id : genderSection.getKeys(false)) {
                // Unrecognised gender tokens are skipped silently.
                Gender g = Gender.parseOrNull(genderSection.getString(id));
                if (g != null) {
                    genders.put(UUID.fromString(id), g);
                }
            }
        }

        for (String id : yaml.getStringList("priests")) {
            if (id != null && !id.isEmpty()) {
                priests.add(UUID.fromString(id));
            }
        }

        // Claim keys are stored as written and not re-normalised like marriage keys.
        ConfigurationSection daily = yaml.getConfigurationSection("daily.couple-last-claim");
        if (daily != null) {
            for (String marriageKey : daily.getKeys(false)) {
                coupleDailyClaims.put(marriageKey, daily.getLong(marriageKey));
            }
        }

        // Memory now matches disk, so the store starts clean, and the hook rebuilds indexes from
        // the fresh marriages.
        file = source;
        dirty = false;
        notifyProximityRebuildHook();
    }

    /**
     * Preserve any pending debounced edits entered <em>before</em> replacing the dataset.
     */
    private synchronized void persistDebouncedStateBeforeReplacingDataset() throws IOException {
        // Cancelling first keeps the queued task from writing later, after the maps have been
        // replaced.
        cancelDeferredSaveTask();
        if (dirty && file != null) {
            if (!performDiskWriteQuietly()) {
                throw new IOException("Unable to persist pending marriage data before loading disk snapshot.");
            }
            dirty = false;
        }
    }

    /**
     * Coalesces burst writes within a short window before touching disk.
     */
    public synchronized void scheduleAutosave() {
        // The flag is set even when no task can be queued; a queued task serializes the maps when
        // it runs, so it picks up this change too. Example: three edits within 100 ticks produce a
        // single write. While the plugin is disabled nothing is queued and the change waits for
        // saveImmediate.
        dirty = true;
        if (pendingSaveTask != null || !plugin.isEnabled()) {
            return;
        }
        pendingSaveTask = plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                flushDeferredSave();
            }
        }, autosaveDelayTicks());
    }

    private long autosaveDelayTicks() {
        long raw = cfg().getLong(100L, "marry", "storage", "auto-save-debounce-ticks");
        // Clamped to 1..12000 ticks with a default of 100; 0 becomes 1, 20000 becomes 12000, and
        // 12000 ticks is ten minutes at 20 ticks per second.
        return raw < 1L ? 1L : Math.min(raw, 12_000L);
    }

    private synchronized void cancelDeferredSaveTask() {
        if (pendingSaveTask != null) {
            pendingSaveTask.cancel();
            pendingSaveTask = null;
        }
    }

    private void flushDeferredSave() {
        synchronized (this) {
            // Cleared first so a retry can be queued from inside this run.
            pendingSaveTask = null;
            if (!dirty) {
                return;
            }
            // A disabled plugin cannot queue another task, so one attempt is made and the flag is
            // cleared whatever the result.
            if (!plugin.isEnabled()) {
                performDiskWriteQuietly();
                dirty = false;
                return;
            }
            if (performDiskWriteQuietly()) {
                dirty = false;
            }
            if (dirty) {
                // A failed write leaves the flag set and queues another attempt after the same
                // delay.
                scheduleAutosaveLockedAfterFailure();
            }
        }
    }

    /**
     * Invoked only after {@link #flushDeferredSave()} failed to write — schedules another attempt.
     */
    private synchronized void scheduleAutosaveLockedAfterFailure() {
        // Unlike scheduleAutosave this neither sets dirty nor checks isEnabled; its only caller
        // has already done both.
        if (pendingSaveTask != null) {
            return;
        }
        pendingSaveTask = plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                flushDeferredSave();
            }
        }, autosaveDelayTicks());
    }

    /**
     * Synchronous flush — cancels a pending debounce task first.
     */
    public synchronized void saveImmediate() {
        cancelDeferredSaveTask();
        // A failed write stays dirty and is retried by the debounced save.
        if (performDiskWriteQuietly()) {
            dirty = false;
        } else {
            // scheduleAutosave sets dirty again and queues the retry when the plugin is enabled.
            scheduleAutosave();
        }
    }

    /** Identical to {@link #saveImmediate()}. */
    @Deprecated
    public void save() {
        saveImmediate();
    }

    private boolean performDiskWriteQuietly() {
        if (file == null) {
            plugin.getLogger().warning("Skipping marriage data save — file handle missing (did load fail?).");
            return false;
        }

        // A fresh document means removed marriages, chests and toggles disappear from disk, as do
        // any keys in data.yml the store does not model.
        YamlConfiguration cfg = new YamlConfiguration();
        for (MarriageRecord r : marriages.values()) {
            String base = "marriages." + r.getKey();
            cfg.set(base + ".a", r.getPartnerA().toString());
            cfg.set(base + ".b", r.getPartnerB().toString());
            cfg.set(base + ".since", r.getMarriedSinceMillis());
            cfg.set(base + ".pvp-between", r.isPvpBetweenPartners());
            MarriageHome home = r.getHome();
            if (home != null) {
                cfg.set(base + ".home-world", home.getWorldName());
                cfg.set(base + ".home-x", home.getX());
                cfg.set(base + ".home-y", home.getY());
                cfg.set(base + ".home-z", home.getZ());
                cfg.set(base + ".home-yaw", home.getYaw());
                cfg.set(base + ".home-pitch", home.getPitch());
            }
            ItemStack[] chestItems = sharedChests.get(r.getKey());
            // A chest whose slots are all empty is omitted; on load it is absent and reads back as
            // 54 empty slots, so nothing changes for players.
            if (chestItems != null && chestContainsAny(chestItems)) {
                cfg.set(base + ".shared-chest", ItemStackSerialization.encode(chestItems));
            }
        }

        persistUuidBoolean(cfg, "toggles.heart-prefix", heartPrefixOverrides);
        persistUuidBoolean(cfg, "toggles.partner-chat", partnerChatOverrides);
        for (Map.Entry<UUID, Long> e : hugsReceived.entrySet()) {
            cfg.set("social.hugs-received." + e.getKey(), e.getValue());
        }
        for (Map.Entry<UUID, Gender> e : genders.entrySet()) {
            cfg.set("profile.genders." + e.getKey(), e.getValue().token());
        }
        List<String> priestIds = new ArrayList<>();
        for (UUID u : priests) {
            priestIds.add(u.toString());
        }
        // Written even when empty, so the key is always present.
        cfg.set("priests", priestIds);
        for (Map.Entry<String, Long> e : coupleDailyClaims.entrySet()) {
            cfg.set("daily.couple-last-claim." + e.getKey(), e.getValue());
        }

        try {
            cfg.save(file);
            return true;
        } catch (IOException ex) {
            plugin.getLogger().severe("Unable to save marriage data: " + ex.getMessage());
            return false;
        }
    }

    private void loadUuidBooleanMap(YamlConfiguration root, String basePath, Map<UUID, Boolean> target) {
        ConfigurationSection section = root.getConfigurationSection(basePath);
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            target.put(UUID.fromString(id), section.getBoolean(id));
        }
    }

    /**
     * True as soon as one slot is non-null; a null array counts as empty.
     */
    private boolean chestContainsAny(ItemStack[] items) {
        if (items == null) {
            return false;
        }
        for (ItemStack stack : items) {
            if (stack != null) {
                return true;
            }
        }
        return false;
    }

    private void persistUuidBoolean(YamlConfiguration cfg, String base, Map<UUID, Boolean> map) {
        for (Map.Entry<UUID, Boolean> e : map.entrySet()) {
            cfg.set(base + "." + e.getKey(), e.getValue());
        }
    }

    /**
     * Two lookups: player to key through spouseKey, then key to record. Null when the player is
     * not married.
     */
    public MarriageRecord getMarriage(UUID player) {
        String key = spouseKey.get(player);
        return key == null ? null : marriages.get(key);
    }

    public MarriageRecord getMarriageRecordByKey(String canonicalKey) {
        return marriages.get(canonicalKey);
    }

    public UUID getPartner(UUID player) {
        MarriageRecord record = getMarriage(player);
        return record == null ? null : record.partnerOf(player);
    }

    /**
     * Read-only but live: later changes to the store show through it.
     */
    public Map<String, MarriageRecord> getMarriagesView() {
        return Collections.unmodifiableMap(marriages);
    }

    public MarriageRecord createMarriage(UUID a, UUID b) {
        String key = MarriageRecord.createKey(a, b);
        // A new marriage starts now, with PvP between partners off and no home.
        MarriageRecord record = new MarriageRecord(key, a, b, System.currentTimeMillis(), false, null);
        marriages.put(key, record);
        spouseKey.put(a, key);
        spouseKey.put(b, key);
        scheduleAutosave();
        notifyProximityRebuildHook();
        return record;
    }

    /**
     * An unknown key is a no-op and triggers no save. The couple's shared chest is dropped with
     * the record.
     */
    public void removeMarriage(String key) {
        MarriageRecord record = marriages.remove(key);
        if (record == null) {
            return;
        }
        spouseKey.remove(record.getPartnerA());
        spouseKey.remove(record.getPartnerB());
        sharedChests.remove(key);
        scheduleAutosave();
        notifyProximityRebuildHook();
    }

    public void removeMarriageFor(UUID player) {
        MarriageRecord record = getMarriage(player);
        if (record == null) {
            return;
        }
        removeMarriage(record.getKey());
    }

    public MarriageHome getHome(MarriageRecord record) {
        return record == null ? null : record.getHome();
    }

    public void setHome(MarriageRecord record, MarriageHome home) {
        if (record == null) {
            return;
        }
        record.setHome(home);
        scheduleAutosave();
    }

    public boolean isPriest(UUID player) {
        return priests.contains(player);
    }

    public void setPriest(UUID player, boolean value) {
        if (value) {
            priests.add(player);
        } else {
            priests.remove(player);
        }
        scheduleAutosave();
    }

    public Gender getGender(UUID player) {
        return genders.get(player);
    }

    public void setGender(UUID player, Gender gender) {
        if (gender == null) {
            return;
        }
        genders.put(player, gender);
        scheduleAutosave();
    }

    public long getHugCount(UUID player) {
        Long value = hugsReceived.get(player);
        return value == null ? 0L : value;
    }

    /**
     * Zero or negative deltas are ignored, so counts only grow.
     */
    public void addHugReceived(UUID huggedPlayer, int delta) {
        if (delta <= 0) {
            return;
        }
        long current = getHugCount(huggedPlayer);
        hugsReceived.put(huggedPlayer, current + delta);
        scheduleAutosave();
    }

    public ItemStack[] getSharedChestContents(String marriageKey) {
        ItemStack[] existing = sharedChests.get(marriageKey);
        // A missing chest, or one of the wrong size, is handed out as 54 empty slots; otherwise a
        // deep copy is returned, so the caller's edits reach the store only through
        // setSharedChestContents.
        if (existing == null || existing.length != 54) {
            return new ItemStack[54];
        }
        return duplicate(existing);
    }

    private ItemStack[] duplicate(ItemStack[] source) {
        ItemStack[] copy = new ItemStack[54];
        // Each stack is cloned so that neither side can later change the other's items.
        for (int i = 0; i < Math.min(source.length, 54); i++) {
            copy[i] = source[i] == null ? null : source[i].clone();
        }
        return copy;
    }

    public void setSharedChestContents(String marriageKey, ItemStack[] contents) {
        if (contents == null || contents.length != 54) {
            throw new IllegalArgumentException("Chest must have 54 slots.");
        }
        // Chest contents are written at once rather than on the debounce.
        sharedChests.put(marriageKey, duplicate(contents));
        saveImmediate();
    }

    public ConfigManager cfg() {
        // Read on each call from the core singleton, so config reloads take effect without
        // restarting the store.
        return MarryCore.getInstance().getConfig();
    }

    public boolean isHeartChatEnabled(UUID player) {
        if (heartPrefixOverrides.containsKey(player)) {
            return Boolean.TRUE.equals(heartPrefixOverrides.get(player));
        }
        return cfg().getBoolean(true, "marry", "heart-prefix", "enabled-by-default");
    }

    public void toggleHeartChat(UUID player) {
        boolean next = !isHeartChatEnabled(player);
        // The override is stored even when it equals the config default, so a later change of that
        // default no longer affects this player.
        heartPrefixOverrides.put(player, next);
        scheduleAutosave();
    }

    public String heartFormat() {
        return cfg().getString("<light_purple>❤</light_purple> ", "marry", "heart-prefix", "format");
    }

    public boolean isPartnerChatEnabled(UUID player) {
        if (!partnerChatOverrides.containsKey(player)) {
            return false;
        }
        // Players with no stored choice have partner chat off.
        return Boolean.TRUE.equals(partnerChatOverrides.get(player));
    }

    public void setPartnerChatEnabled(UUID player, boolean enabled) {
        partnerChatOverrides.put(player, enabled);
        scheduleAutosave();
    }

    public Long getCoupleDailyLastClaim(String marriageKey) {
        // Null when the couple has never claimed.
        return coupleDailyClaims.get(marriageKey);
    }

    public void markCoupleDailyClaim(String marriageKey) {
        coupleDailyClaims.put(marriageKey, System.currentTimeMillis());
        scheduleAutosave();
    }

    /**
     * Partner PvP mutation helper — persists toggle as part of debounced storage flush.
     */
    public void updatePvp(MarriageRecord record, boolean enabled) {
        if (record == null) {
            return;
        }
        record.setPvpBetweenPartners(enabled);
        scheduleAutosave();
    }
}
