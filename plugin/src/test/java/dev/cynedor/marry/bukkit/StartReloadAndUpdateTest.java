/*
 * Starts the plug-in against a local HTTP server that stands in for the Modrinth and Spigot update
 * endpoints, then checks the update messages, config reload, data reload and shutdown in a fixed
 * order. The config file is written before start so that seeding can be shown to keep an admin's
 * edit. The tests share state: the Spigot reply fields are changed while the HTTP server is
 * running, config edits carry from one test to the next, and the last test stops the server, so it
 * must run after the others.
 */
package dev.cynedor.marry.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.cynedor.marry.common.MarryCore;
import dev.cynedor.marry.common.update.UpdateChecker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 1, 26 and 31: start and stop, reload, and the update check against a local remote.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartReloadAndUpdateTest extends PluginHarness {
    /**
     * Config paths that start-up must write into config.yml; the last test checks each one.
     */
    private static final String[] SEEDED = {"update-checker.enabled", "update-checker.source",
        "update-checker.modrinth-project-id", "update-checker.spigot-url", "marry.proposal-timeout-seconds",
        "marry.divorce-confirm-timeout-seconds", "marry.teleport-cooldown-seconds", "marry.teleport-cross-world",
        "marry.hug-near-radius", "marry.list-page-size", "marry.heart-prefix.enabled-by-default",
        "marry.heart-prefix.format", "marry.proximity.radius-blocks", "marry.proximity.effect-interval-ticks",
        "marry.proximity.potion-effect", "marry.proximity.heart-particles", "marry.proximity.particle-interval-ticks",
        "marry.proposal-accept-effects.sound", "marry.proposal-accept-effects.particles",
        "marry.partner-actions.kiss-public", "marry.partner-actions.cuddle-public", "marry.daily-reward.enabled",
        "marry.daily-reward.cooldown-hours", "marry.daily-reward.money", "marry.daily-reward.xp",
        "marry.daily-reward.bonus-items"};
    private static String remoteUrl;
    /**
     * The HTTP server answers on its own threads while the test thread changes these fields, so
     * they are volatile to make each change visible to the next request.
     */
    private static volatile int spigotStatus = 200;
    private static volatile String spigotBody = "1.0.0";

    @BeforeAll
    static void startServer() throws Exception {
        HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Returns two versions, 1.10.0 and 1.0.0; the first test expects 1.10.0 to be reported as
        // newer than the running 1.0.0.
        remote.createContext("/v2/project/marry/version",
                exchange -> reply(exchange, 200, "[{\"version_number\":\"1.10.0\"},{\"version_number\":\"1.0.0\"}]"));
        remote.createContext("/spigot", exchange -> reply(exchange, spigotStatus, spigotBody));
        remote.start();
        remoteUrl = "http://127.0.0.1:" + remote.getAddress().getPort();
        Files.createDirectories(file("config.yml").toPath().getParent());
        // Points the checker at the local server and sets list-page-size to 3, which the reload
        // test later expects to find unchanged after seeding.
        Files.writeString(file("config.yml").toPath(), "update-checker:\n  modrinth-api-url: " + remoteUrl
                + "/v2\nmarry:\n  list-page-size: 3\n");
        start();
        // Waits for the start-up update check to finish before the first test reads the
        // transcript.
        server.getScheduler().awaitAsync(10_000L);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is sent up front, so the body must be exactly bytes.length bytes long.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    @Order(1)
    void job31UpdateCheckAtStartReportsTheNewerVersion() {
        assertTrue(server.transcript().contains("[Marry] A newer version of Marry is available: 1.10.0 (you run 1.0.0)."));
    }

    @Test
    @Order(2)
    void updateCheckReportsUpToDateNewerFailedOrNothing() throws Exception {
        config("update-checker.source", "spigot");
        // With source spigot but no URL, the check must be skipped rather than attempted.
        assertSaid(check(), "[Marry] Update check skipped: update-checker.spigot-url is not set.");
        config("update-checker.spigot-url", remoteUrl + "/spigot");
        assertSaid(check(), "[Marry] Marry is up to date (1.0.0).");
        // The trailing newline is not part of the reported version 1.0.1.
        spigotBody = "1.0.1\n";
        assertSaid(check(), "[Marry] A newer version of Marry is available: 1.0.1 (you run 1.0.0).");
        spigotStatus = 500;
        // The detail after "failed: " is not fixed, so only the prefix is checked.
        assertTrue(check().get(0).startsWith("[Marry] Update check failed: "));
        config("update-checker.source", "github");
        assertSaid(check(), "[Marry] Update check failed: unknown source 'github'.");
        config("update-checker.enabled", false);
        // A disabled checker prints nothing at all.
        assertTrue(check().isEmpty());
    }

    private static List<String> check() {
        int mark = server.transcript().size();
        MarryCore core = MarryCore.getInstance();
        // The output is read straight after this call, so the check must have printed its result
        // before checkForUpdates returns.
        new UpdateChecker(core.getPlatform(), core.getConfig(), MarryCore.PLUGIN_VERSION).checkForUpdates();
        return printedSince(mark);
    }

    @Test
    @Order(3)
    void job26ReloadAppliesEditsRestoresKeysRereadsDataAndSurvivesBrokenYaml() throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file("config.yml"));
        // The value 3 written before start-up must still be there after the defaults were added.
        assertEquals(3L, yaml.getLong("marry.list-page-size"), "an edited value survives seeding");
        run("join Rae", "join Rob", "join Rex", "join Roy", "/marry forcemarry Rae Rob", "/marry forcemarry Rex Roy");
        yaml.set("marry.list-page-size", 1);
        yaml.set("marry.daily-reward", null);
        yaml.save(file("config.yml"));
        assertSaid(run("/marry reload"), "[Server] ❤ Marry ▸ Config + data reloaded ❤");
        // With a page size of 1 and two couples, page one cannot hold a second entry.
        assertFalse(mentions(run("/marry list"), "2. "));
        assertTrue(YamlConfiguration.loadConfiguration(file("config.yml")).contains("marry.daily-reward.bonus-items"));
        run("tick 100");
        // The tick lets data be saved first; deleting the file and reloading must then empty the
        // list, which proves that data is reread from disk.
        Files.delete(file("data.yml").toPath());
        run("/marry reload");
        assertSaid(run("/marry list"), "[Server] ❤ Marry ▸ Empty page.");
        String good = Files.readString(file("config.yml").toPath());
        Files.writeString(file("config.yml").toPath(), "marry: [unclosed\n");
        assertTrue(mentions(run("/marry reload"), "[Server] ❤ Marry ▸ Reload failed: "));
        assertEquals(1, MarryCore.getInstance().getConfig().getInt(8, "marry", "list-page-size"));
        // Restoring the good text and reloading leaves a working config for the test that runs
        // last.
        Files.writeString(file("config.yml").toPath(), good);
        run("/marry reload");
    }

    @Test
    @Order(4)
    void job1StartWritesEveryDefaultRegistersCommandsAndStopSaves() throws Exception {
        assertSaid(server.transcript(), "[Marry] MarryCore initialized for bukkit.", "[Marry] ❤ Marry enabled on bukkit ❤");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file("config.yml"));
        for (String path : SEEDED) {
            assertTrue(yaml.contains(path), path);
        }
        // Each command must be registered; an unregistered one would print "Unknown command.".
        assertFalse(mentions(run("join Sam", "Sam /marry", "Sam /hug", "Sam /cuddle", "Sam /poke", "Sam /mc"),
                "Unknown command."));
        // No bStats folder may be created, since the metrics id is 0.
        assertFalse(Files.exists(root.resolve("plugins/bStats")), "bStats id 0: no metrics");
        run("join Sue", "Sam /marry Sue", "Sue /marry accept");
        int mark = server.transcript().size();
        // Stopping the server must both log the disable message and save the new marriage, so
        // Sue's id appears in data.yml.
        server.stop();
        assertTrue(printedSince(mark).contains("[Marry] Marry disabled on bukkit."));
        assertTrue(Files.readString(file("data.yml").toPath()).contains(player("Sue").getUniqueId().toString()));
    }
}
