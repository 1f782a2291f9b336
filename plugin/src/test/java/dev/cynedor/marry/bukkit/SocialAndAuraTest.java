/*
 * Drives the social commands (hug, cuddle, poke), tab completion and the aura given to married
 * partners who stand close together, all through console lines on the one shared server. Each test
 * places its players at coordinates of its own, so the "nearest player" checks and the aura are
 * not affected by players that other tests left online. The aura tests step the scheduler one tick
 * at a time and record the ticks at which effect and particle lines appear.
 */
package dev.cynedor.marry.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 20 to 22 and 29 to 30: hugs, cuddles, pokes, tab completion and the proximity aura.
 */
class SocialAndAuraTest extends PluginHarness {

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @Test
    void job20HugNearestOrNamedAndTheLeaderboard() {
        // Hux and Hed stand 2 blocks apart, far from other tests' players, so a bare /hug picks
        // Hed.
        run("join Hux", "join Hed", "Hux move 300 64 300", "Hed move 302 64 300");
        assertSaid(run("Hux /hug"), mm("Hux", "Done."), "[Hed] Hux hugs Hed.", mm("Hed", "Hug from Hux"));
        // A named hug adds a second hug, and the leaderboard must count both, including the one
        // given before the two were married.
        run("Hux /hug Hed", "/marry forcemarry Hux Hed");
        assertTrue(mentions(run("Hux /hug top"), " Hed — 2 hugs"));
        // At 500 Hux is far from everyone, so a bare /hug must find no target.
        assertSaid(run("Hux move 500 64 500", "Hux /hug"), mm("Hux", "Nobody close enough — try /hug Name."));
    }

    @Test
    void job21SocialCuddleNearbyOrByName() {
        run("join Cub", "join Cob", "Cub move -300 64 0", "Cob move -301 64 0");
        assertSaid(run("Cub /cuddle"), "[Cob] Cub cuddles Cob.");
        assertSaid(run("Cub /cuddle Zed"), mm("Cub", "They're not here."));
    }

    @Test
    void job22PokeTellsTheTarget() {
        run("join Pok", "join Pek", "Pok move 0 64 300");
        // Pek is never moved, so the named poke works without the target being near.
        assertSaid(run("Pok /poke Pek"), "[Pok] Pok pokes Pek.", mm("Pek", "Poke from Pok"));
        assertSaid(run("Pok /poke"), mm("Pok", "/poke Name"));
    }

    @Test
    void job29TabCompletionNeedsAnEntryNode() {
        run("join Tab");
        assertSaid(run("Tab tab marry ac"), "[Tab] tab marry ac: [accept]");
        assertSaid(run("Tab tab hug t"), "[Tab] tab hug t: [top]");
        // With both nodes off, completion must come back empty.
        run("Tab perm marry.use false", "Tab perm marry.help false");
        assertSaid(run("Tab tab marry ac"), "[Tab] tab marry ac: []");
    }

    @Test
    void job30AuraOnEveryRunAndHeartsWhereTheCountedTicksPassAMultiple() throws Exception {
        marry("Ava", "Ari");
        run("Ava move 200 64 200", "Ari move 202 64 200");
        // Changing the config triggers a reload, so the new heart interval of 100 takes effect for
        // the loop below.
        config("marry.proximity.particle-interval-ticks", 100);
        List<Long> effects = new ArrayList<>();
        List<Long> hearts = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            List<String> out = run("tick 1");
            if (out.contains("[Ari] effect REGENERATION amplifier 0 for 240 ticks")) {
                effects.add(server.getScheduler().currentTick());
            }
            // x 201.0 lies midway between the partners at 200 and 202.
            if (out.contains("[world] particle HEART x18 at world 201.0 65.1 200.0")) {
                hearts.add(server.getScheduler().currentTick());
            }
        }
        // Runs at ticks 40, 100, 160… count 60, 120, 180… ticks; ten runs pass six multiples of 100.
        assertEquals(10, effects.size());
        // With runs at 40, 100, 160 … 580, every recorded tick leaves 40 when divided by 60.
        effects.forEach(tick -> assertEquals(40, tick % 60));
        assertEquals(6, hearts.size());
        // A run at tick t has counted t + 20 ticks, 60 more than the run before, so it passed a
        // multiple of 100 only if (t + 20) % 100 < 60. For example, t = 100 gives 20 (hearts) and
        // t = 160 gives 80 (none).
        effects.forEach(tick -> assertEquals((tick + 20) % 100 < 60, hearts.contains(tick)));
    }

    @Test
    void auraNeedsBothPartnersCloseInOneWorldAndNotCreative() {
        marry("Ned", "Nia");
        // 13 blocks apart is beyond the aura radius, so no effect may appear.
        run("Ned move -200 64 -200", "Nia move -213 64 -200");
        assertFalse(mentions(run("tick 120"), "[Ned] effect"), "13 blocks apart");
        run("Nia move -201 64 -200 world_nether");
        assertFalse(mentions(run("tick 120"), "[Ned] effect"), "other world");
        // Once Nia is in creative mode she gets no effect, but Ned still gets his.
        run("Nia move -201 64 -200 world", "Nia gamemode creative");
        List<String> out = run("tick 120");
        assertTrue(out.contains("[Ned] effect REGENERATION amplifier 0 for 240 ticks"));
        assertFalse(mentions(out, "[Nia] effect"));
        run("quit Nia");
        // When a partner quits, the aura stops for the partner who stays online.
        assertFalse(mentions(run("tick 120"), "[Ned] effect"), "one partner offline");
    }
}
