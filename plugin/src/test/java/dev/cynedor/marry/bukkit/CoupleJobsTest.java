/*
 * Scripted checks of what a married couple shares: partner chat, the heart prefix, teleports,
 * home, gifts, the shared chest, partner PvP, the daily reward, kiss and cuddle, and the gender
 * label. One server is started for the whole class, so each test uses player names of its own and
 * no marriage or toggle from one test reaches another. Tests that change a setting put it back
 * right after the run whose output they keep and before asserting, so a failing assertion cannot
 * leave the setting changed for later tests.
 */
package dev.cynedor.marry.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.VaultEconomy;

/**
 * Jobs 9 to 19: what a married couple shares.
 */
class CoupleJobsTest extends PluginHarness {

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @Test
    void job9PartnerChatStaysBetweenPartners() {
        marry("Ada", "Al");
        // With partner chat toggled on, a plain say line goes to the two partners, and the
        // bystander Amos must see nothing.
        run("join Amos", "Ada /marry chat");
        List<String> out = run("Ada say hi");
        assertSaid(out, mm("Ada", "[Partner whisper] Ada: hi"), mm("Al", "[Partner whisper] Ada: hi"));
        assertFalse(mentions(out, "[Amos]"));
        // The raw line keeps its formatting codes, so the next two checks prove that "<3",
        // tag-like text such as "<red>" and backslashes reach the partner as literal characters,
        // not as markup.
        String toAl = "[Al] \u00A7d❤ Marry \u00A78▸ \u00A76[Partner whisper] \u00A7fAda\u00A78: \u00A77";
        assertTrue(runRaw("Ada say x <3 y").contains(toAl + "x <3 y"));
        assertTrue(runRaw("Ada say <red>hi</red> \\o/").contains(toAl + "<red>hi</red> \\o/"));
        // With Al gone the whisper still runs through Ada's chat toggle, and Ada is told her
        // partner missed it.
        assertSaid(run("quit Al", "Ada say still there?"),
                mm("Ada", "Your partner is not online yet — they'll miss this whisper."));
        // Toggling again returns Ada to public chat, where Amos sees her line with the heart mark.
        assertSaid(run("Ada /marry chat", "Ada say back"), "[Amos] ❤ <Ada> back");
    }

    @Test
    void job10HeartPrefixIsRenderedAndToggles() {
        run("join Hana", "join Hugo");
        assertTrue(runRaw("Hana say hi").contains("[Hugo] \u00A7d❤ \u00A7r<Hana> hi"));
        // Turning the heart off drops the prefix from the line Hugo sees.
        assertTrue(runRaw("Hana /marry heart", "Hana say hi").contains("[Hugo] <Hana> hi"));
    }

    @Test
    void job11QuickMessageReachesBothPartners() {
        marry("Mae", "Max");
        assertSaid(run("Mae /mc hello there"), mm("Mae", "[Partner whisper] Mae: hello there"),
                mm("Max", "[Partner whisper] Mae: hello there"));
        String toMax = "[Max] \u00A7d❤ Marry \u00A78▸ \u00A76[Partner whisper] \u00A7fMae\u00A78: \u00A77";
        assertTrue(runRaw("Mae /mc I <3 you").contains(toMax + "I <3 you"));
        assertTrue(runRaw("Mae /mc <red>hi</red> \\o/").contains(toMax + "<red>hi</red> \\o/"));
        assertSaid(run("Mae /mc"), mm("Mae", "Add words after /mc to whisper instantly."));
        assertSaid(run("join Moe", "Moe /mc hi"), mm("Moe", "Find someone before sending love letters."));
    }

    @Test
    void job12TeleportToPartnerAfterWarmupThenCooldown() throws Exception {
        marry("Tia", "Tom");
        run("Tom move 30 70 -5");
        assertSaid(run("Tia /marry tp"), mm("Tia", "Stand still… 3s"));
        // 60 ticks is the three-second warmup at 20 ticks a second.
        assertSaid(run("tick 60"), mm("Tia", "Teleported."), mm("Tom", "Tia teleported to you."));
        Location at = player("Tia").getLocation();
        // The expected point is Tom's 30 + 0.5, 70 + 0.1 and -5 + 0.5; y uses a tolerance because
        // 70 + 0.1 need not equal the literal 70.1 exactly in double arithmetic.
        assertEquals(30.5, at.getX());
        assertEquals(70.1, at.getY(), 1e-9);
        assertEquals(-4.5, at.getZ());
        // Lets real time pass so the second request meets a cooldown already running down, shown
        // as 119s.
        Thread.sleep(5);
        assertSaid(run("Tia /marry tp"), mm("Tia", "Teleport cooldown: 119s"));
    }

    @Test
    void teleportWarmupCancelsOnMoveOrWorldChangeAndCrossWorldSetting() throws Exception {
        marry("Wil", "Wen");
        run("Wil /marry tp");
        // A move of a fraction of a block keeps the warmup, while a move to x 1 cancels it.
        assertFalse(mentions(run("Wil move 0.3 64 0.3"), "cancelled"));
        assertSaid(run("Wil move 1 64 0"), mm("Wil", "Teleport cancelled — stand still."));
        run("Wil /marry tp");
        assertSaid(run("Wil move 0 64 0 world_nether"), mm("Wil", "Teleport cancelled."));
        // After the warmup time Wil is still in the nether, proving the cancelled teleport never
        // fired.
        run("tick 60");
        assertEquals("world_nether", player("Wil").getWorld().getName());
        // With cross-world teleports off, Wil in the nether is refused.
        config("marry.teleport-cross-world", false);
        List<String> out = run("Wil /marry tp");
        config("marry.teleport-cross-world", true);
        assertSaid(out, mm("Wil", "Same world only."));
    }

    @Test
    void job13HomeIsSavedAndTeleportedTo() {
        marry("Hal", "Hel");
        assertSaid(run("Hal /marry home"), mm("Hal", "No home set — /marry sethome"));
        run("Hal move 12 65 7");
        assertSaid(run("Hal /marry sethome"), mm("Hal", "Home saved."));
        run("Hal move 90 64 90", "Hal /marry home");
        assertSaid(run("tick 60"), mm("Hal", "Teleported home."));
        // Unlike the partner teleport, home returns to the saved 12 and 7 exactly, with no
        // half-block offset.
        assertEquals(12.0, player("Hal").getLocation().getX());
        assertEquals(7.0, player("Hal").getLocation().getZ());
    }

    @Test
    void job14GiftMovesTheHeldStackToThePartner() {
        marry("Gil", "Gem");
        assertSaid(run("Gil hold DIAMOND 3", "Gil /marry gift"), mm("Gil", "Gift sent."), mm("Gem", "Gift from Gil."));
        // The whole held stack moves: Gil's hand is empty and Gem holds all 3 diamonds in slot 0.
        assertNull(player("Gil").getInventory().getItemInHand());
        assertEquals(Material.DIAMOND, player("Gem").getInventory().getItem(0).getType());
        assertEquals(3, player("Gem").getInventory().getItem(0).getAmount());
        assertSaid(run("Gil /marry gift"), mm("Gil", "Hold something sparkly first ❤"));
        // With Gem offline the bread stays in Gil's hand instead of being lost.
        assertSaid(run("Gil hold BREAD 2", "quit Gem", "Gil /marry gift"),
                mm("Gil", "Partner offline — gift waits in your inventory."));
        assertEquals(Material.BREAD, player("Gil").getInventory().getItemInHand().getType());
    }

    @Test
    void job15SharedChestIsSharedOneViewerAtATime() {
        marry("Cy", "Cleo");
        run("Cy /marry chest", "Cy put 0 CAKE 2");
        // Only one partner may view the chest at a time, so Cleo is refused while Cy has it open.
        assertSaid(run("Cleo /marry chest"), mm("Cleo", "Cy has the chest open."));
        run("Cy close");
        assertSaid(run("Cleo /marry chest"), "[Cleo] opens Couple Chest: 0=CAKE x2");
        // Both stacks survive Cleo quitting and rejoining, so the contents belong to the couple
        // rather than to one session.
        run("Cleo put 53 STONE 1", "quit Cleo", "join Cleo");
        assertSaid(run("Cy /marry chest"), "[Cy] opens Couple Chest: 0=CAKE x2, 53=STONE x1");
    }

    @Test
    void job16PartnerPvpToggle() {
        marry("Pip", "Pol");
        run("join Pug");
        // Partner PvP off cancels melee and arrow hits between the partners, while the outsider
        // Pug's hit on Pol still lands.
        assertSaid(run("Pip /marry pvpoff", "Pip hit Pol", "Pip hit Pol arrow", "Pug hit Pol"),
                "[Server] Pip hits Pol: cancelled", "[Server] Pip hits Pol with an arrow: cancelled",
                "[Server] Pug hits Pol: landed");
        // Either partner can switch it back: Pol turns it on after Pip turned it off.
        assertSaid(run("Pol /marry pvpon", "Pip hit Pol"), "[Server] Pip hits Pol: landed");
    }

    @Test
    void job17DailyRewardSplitsXpItemsAndMoney() throws Exception {
        marry("Dot", "Dan");
        // The configured 100.0 ends as 50.0 on each balance, while each partner gets 64 experience
        // and a cake in slot 0; the money setting is reset before those checks.
        config("marry.daily-reward.money", 100.0);
        assertSaid(run("Dot /marry daily"), mm("Dot", "Couple bundle claimed ❤"));
        config("marry.daily-reward.money", 0.0);
        for (String name : new String[]{"Dot", "Dan"}) {
            StandInPlayer p = player(name);
            assertEquals(64, p.getTotalExperience());
            assertEquals(Material.CAKE, p.getInventory().getItem(0).getType());
            assertEquals(50.0, ((VaultEconomy) server.getServicesManager().getRegistration(Economy.class).getProvider()).getBalance(p));
        }
        Thread.sleep(5);
        // The claim is shared, so Dan is refused after Dot claimed for both.
        assertSaid(run("Dan /marry daily"), mm("Dan", "Patience — next bundle in 23h."));
        config("marry.daily-reward.enabled", false);
        List<String> out = run("Dan /marry daily");
        config("marry.daily-reward.enabled", true);
        assertSaid(out, mm("Dan", "Chest is closed today."));
    }

    @Test
    void dailyRewardSkipsAnOfflinePartnerAndNeedsAMarriage() {
        marry("Oli", "Ona");
        run("quit Ona", "Oli /marry daily", "join Ona");
        // Ona, offline at the claim, still has 0 experience after rejoining.
        assertEquals(64, player("Oli").getTotalExperience());
        assertEquals(0, player("Ona").getTotalExperience());
        assertSaid(run("join Olaf", "Olaf /marry daily"), mm("Olaf", "Romance first, treasure second ❤"));
    }

    @Test
    void job18KissAndCuddleReachBystandersOnlyWhenPublic() throws Exception {
        marry("Kai", "Kya");
        run("join Kip");
        List<String> out = run("Kai /marry kiss");
        assertSaid(out, mm("Kai", "Kai kisses Kya."), mm("Kya", "Kai kisses Kya."));
        // A kiss stays private; with cuddle-public on, the bystander Kip sees the cuddle too.
        assertFalse(mentions(out, "[Kip]"));
        config("marry.partner-actions.cuddle-public", true);
        out = run("Kai /marry cuddle");
        config("marry.partner-actions.cuddle-public", false);
        assertSaid(out, mm("Kya", "Kai cuddles Kya."), "[Kip] Kai cuddles Kya.");
    }

    @Test
    void job19GenderLabelIsStoredAndShown() {
        run("join Gwen");
        assertSaid(run("Gwen /marry gender f"), mm("Gwen", "Locket updated: Female"));
        assertSaid(run("Gwen /marry gender x"), mm("Gwen", "Locket updated: Other"));
        assertSaid(run("Gwen /marry gender zz"), mm("Gwen", "Pick male, female, or other ❤"));
        // Info shows Other, so the rejected "zz" did not overwrite the stored label.
        assertSaid(run("Gwen /marry info"), mm("Gwen", "Pronouns card: Other."));
    }
}
