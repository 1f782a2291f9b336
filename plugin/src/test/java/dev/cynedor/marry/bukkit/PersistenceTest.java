/*
 * Checks that a married couple's data round-trips through data.yml: one test fills in every kind
 * of data, reads the file straight from disk and then checks that each value still works after a
 * reload. The other test writes bad data.yml contents and checks that a failed reload leaves the
 * file untouched. Both tests drive the one shared server of PluginHarness, so the second one
 * deletes its broken file at the end.
 */
package dev.cynedor.marry.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynedor.marry.bukkit.model.MarriageRecord;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 33: data.yml holds every kind of data and loads back.
 */
class PersistenceTest extends PluginHarness {

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @Test
    void job33DataYmlHoldsEverythingAndLoadsBack() {
        marry("Ros", "Rik");
        // data.yml is read straight after these lines, so everything they set must have been
        // written to disk by the end of the final tick 100.
        run("Ros move 5 64 5", "Ros /marry sethome", "Ros /marry chest", "Ros put 1 CAKE 2", "Ros close",
                "Ros /marry heart", "Rik /marry chat", "Ros /hug Rik", "Ros /marry gender f", "/marry priest Rik",
                "Ros /marry daily", "tick 100");
        String ros = player("Ros").getUniqueId().toString();
        String rik = player("Rik").getUniqueId().toString();
        String marriage = "marriages." + MarriageRecord.createKey(player("Ros").getUniqueId(), player("Rik").getUniqueId());
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file("data.yml"));
        for (String path : new String[]{marriage + ".since", marriage + ".home-x", marriage + ".shared-chest",
            "toggles.heart-prefix." + ros, "toggles.partner-chat." + rik, "social.hugs-received." + rik,
            "profile.genders." + ros, "daily.couple-last-claim." + marriage.substring(10)}) {
            assertTrue(data.contains(path), path);
        }
        assertEquals(List.of(rik), data.getStringList("priests"));

        // Everything below runs after a reload, so each check shows that a value was read back
        // from the file rather than kept from before.
        assertSaid(run("/marry reload"), "[Server] ❤ Marry ▸ Config + data reloaded ❤");
        assertSaid(run("Ros /marry info"), mm("Ros", "Partner: Rik"), mm("Ros", "Locket label: Female"));
        assertSaid(run("Ros /marry chest", "Ros close"), "[Ros] opens Couple Chest: 1=CAKE x2");
        assertSaid(run("Ros say hi"), "[Rik] <Ros> hi");
        assertSaid(run("Rik say hi"), mm("Ros", "[Partner whisper] Rik: hi"));
        assertTrue(mentions(run("Ros /hug top"), " Rik — 1 hugs"));
        // Rik can run a ceremony and only gets the refusal for naming the same player twice, which
        // shows that his priest status survived.
        assertSaid(run("Rik /marry ceremony Ros Ros"), mm("Rik", "Even weddings need two candles."));
        assertTrue(mentions(run("Ros /marry daily"), "Patience — next bundle in "));
        // The home was set at x 5, so being back at 5.0 after /marry home proves the saved home
        // was reloaded.
        run("Ros move 50 64 50", "Ros /marry home", "tick 60");
        assertEquals(5.0, player("Ros").getLocation().getX());
    }

    @Test
    void malformedDataFailsTheReloadAndIsNotOverwritten() throws Exception {
        run("join Gus", "tick 100");
        // A bad partner id, then broken YAML: neither reload may let a later save replace the file.
        for (String text : new String[]{"marriages:\n  broken:\n    a: nope\n    b: nope\n", "marriages:\n  x: [\n"}) {
            Files.writeString(file("data.yml").toPath(), text);
            // The gender change and the ticks give the plug-in its chance to save; the file text
            // must still match exactly what was written.
            List<String> out = run("/marry reload", "Gus /marry gender m", "tick 100");
            assertTrue(mentions(out, "[Server] ❤ Marry ▸ Reload failed: "), String.join("\n", out));
            assertEquals(text, Files.readString(file("data.yml").toPath()));
        }
        // Removing the broken file and reloading again leaves working data for whichever test in
        // this class runs next.
        Files.delete(file("data.yml").toPath());
        run("/marry reload");
    }
}
