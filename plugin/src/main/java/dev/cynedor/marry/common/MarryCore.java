/*
 * Process-wide singleton that a platform adapter initialises once, after which it holds the YAML
 * config and the update checker. init stores the Platform, loads config.yml from the platform's
 * config directory, seeds default keys, saves, then builds the update checker. onEnable,
 * reloadConfigOnly, onDisable and the two getters throw IllegalStateException until init has run.
 * Two constants are read at class load from a bundled marry.properties resource, falling back to 0
 * and "unknown". stripMiniMessage turns MiniMessage markup into plain text and needs no init.
 */
package dev.cynedor.marry.common;

import dev.cynedor.marry.common.config.ConfigManager;
import dev.cynedor.marry.common.config.YamlConfigManager;
import dev.cynedor.marry.common.update.UpdateChecker;
import dev.cynedor.marry.libs.kyori.adventure.text.minimessage.MiniMessage;
import dev.cynedor.marry.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class MarryCore {

    private static final MarryCore INSTANCE = new MarryCore();

    /**
     * Computed once at class initialisation; it is 0 when the resource is missing, unreadable or
     * not an integer.
     */
    public static final int BSTATS_PLUGIN_ID = loadBStatsPluginId();

    public static final String PLUGIN_VERSION = loadPluginVersion();

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final PlainTextComponentSerializer plainText =
            PlainTextComponentSerializer.plainText();

    private Platform platform;
    private ConfigManager configManager;
    private UpdateChecker updateChecker;

    private MarryCore() {}

    public static MarryCore getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Platform platform) {
        // A second init only logs and returns, so the first platform and config stay in use and
        // the new argument is ignored.
        if (this.platform != null) {
            this.platform.log("MarryCore is already initialized on " + this.platform.getPlatformName() + ".");
            return;
        }

        this.platform = platform;
        this.configManager =
                new YamlConfigManager(platform.getConfigDirectory().resolve("config.yml"), "config.yml");
        this.configManager.load();
        // Seeding runs between load and save, so the file written back includes the seeded keys.
        seedMissingDefaults();
        this.configManager.save();
        this.updateChecker = new UpdateChecker(platform, configManager, PLUGIN_VERSION);
        this.platform.log("MarryCore initialized for " + platform.getPlatformName() + ".");
    }

    public void onEnable() {
        requireInitialized();
        platform.log("<light_purple>❤ Marry enabled on " + platform.getPlatformName() + " ❤</light_purple>");
        // The update check goes through platform.runAsync, so its work does not hold up enabling.
        platform.runAsync(() -> updateChecker.checkForUpdates());
    }

    public void reloadConfigOnly() {
        requireInitialized();
        // Repeats init's load, seed and save steps on the same ConfigManager object; the platform
        // and update checker are not rebuilt.
        configManager.load();
        seedMissingDefaults();
        configManager.save();
    }

    public void onDisable() {
        requireInitialized();
        platform.log("Marry disabled on " + platform.getPlatformName() + ".");
    }

    private void requireInitialized() {
        // The platform field doubles as the initialised marker, since only init assigns it.
        if (platform == null) {
            throw new IllegalStateException("MarryCore must be initialized before use.");
        }
    }

    public Platform getPlatform() {
        requireInitialized();
        return platform;
    }

    public ConfigManager getConfig() {
        requireInitialized();
        return configManager;
    }

    public String stripMiniMessage(String message) {
        // Parses the markup and then serialises plain text, so "<yellow>Hi</yellow>" becomes "Hi".
        return plainText.serialize(miniMessage.deserialize(message));
    }

    private static int loadBStatsPluginId() {
        try (InputStream inputStream = MarryCore.class.getClassLoader().getResourceAsStream("marry.properties")) {
            if (inputStream == null) {
                return 0;
            }

            Properties properties = new Properties();
            properties.load(inputStream);
            String value = properties.getProperty("bstats.plugin.id", "0");
            // A missing key falls back to "0"; a non-numeric value such as "abc" throws
            // NumberFormatException, which is caught and becomes 0.
            return Integer.parseInt(value);
        } catch (IOException | NumberFormatException exception) {
            return 0;
        }
    }

    private static String loadPluginVersion() {
        try (InputStream inputStream = MarryCore.class.getClassLoader().getResourceAsStream("marry.properties")) {
            if (inputStream == null) {
                return "unknown";
            }
            Properties properties = new Properties();
            properties.load(inputStream);
            // A resource without the key yields "unknown", like a missing resource.
            return properties.getProperty("plugin.version", "unknown");
        } catch (IOException exception) {
            return "unknown";
        }
    }

    private void seedMissingDefaults() {
        // Each call passes the default value first, then the key path segments, so ("marry",
        // "heart-prefix", "format") addresses a nested key; tick intervals use long values and
        // radii use doubles.
        configManager.setIfAbsent(true, "update-checker", "enabled");
        configManager.setIfAbsent("modrinth", "update-checker", "source");
        configManager.setIfAbsent("marry", "update-checker", "modrinth-project-id");
        configManager.setIfAbsent("", "update-checker", "spigot-url");

        configManager.setIfAbsent(60, "marry", "proposal-timeout-seconds");
        configManager.setIfAbsent(60, "marry", "divorce-confirm-timeout-seconds");
        configManager.setIfAbsent(120, "marry", "teleport-cooldown-seconds");
        configManager.setIfAbsent(true, "marry", "teleport-cross-world");
        configManager.setIfAbsent(5.0, "marry", "hug-near-radius");
        configManager.setIfAbsent(8, "marry", "list-page-size");
        configManager.setIfAbsent(true, "marry", "heart-prefix", "enabled-by-default");
        configManager.setIfAbsent("<light_purple>❤</light_purple> ", "marry", "heart-prefix", "format");
        configManager.setIfAbsent(12.0, "marry", "proximity", "radius-blocks");
        configManager.setIfAbsent(60L, "marry", "proximity", "effect-interval-ticks");
        configManager.setIfAbsent("REGENERATION:0:100", "marry", "proximity", "potion-effect");
        configManager.setIfAbsent(true, "marry", "proximity", "heart-particles");
        configManager.setIfAbsent(40L, "marry", "proximity", "particle-interval-ticks");
        configManager.setIfAbsent(true, "marry", "proposal-accept-effects", "sound");
        configManager.setIfAbsent(true, "marry", "proposal-accept-effects", "particles");
        configManager.setIfAbsent(false, "marry", "partner-actions", "kiss-public");
        configManager.setIfAbsent(false, "marry", "partner-actions", "cuddle-public");
        configManager.setIfAbsent(true, "marry", "daily-reward", "enabled");
        configManager.setIfAbsent(24, "marry", "daily-reward", "cooldown-hours");
        configManager.setIfAbsent(0d, "marry", "daily-reward", "money");
        configManager.setIfAbsent(128, "marry", "daily-reward", "xp");
        configManager.setIfAbsent("CAKE:1", "marry", "daily-reward", "bonus-items");
    }
}
