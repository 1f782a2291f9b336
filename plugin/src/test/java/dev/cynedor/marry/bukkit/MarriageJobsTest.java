/*
 * Scripted checks of proposing, answering, info, divorce, the couple list and the staff commands
 * priest, ceremony, forcemarry and forcedivorce, plus permission and console refusals. One server
 * runs for the whole class, so each test uses names of its own. Lines without a player name are
 * run by the console, whose answers come back as "[Server]". Settings changed for a test are put
 * back before its assertions, so a failure still leaves the next test with the usual values.
 */
package dev.cynedor.marry.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2 to 8 and 23 to 28: proposing, answering, info, divorce and the staff commands.
 */
class MarriageJobsTest extends PluginHarness {

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @Test
    void job2IntroPointsAtTheStart() {
        // The intro reaches both a player and the console.
        List<String> out = run("join Ivy", "Ivy /marry", "/marry");
        assertTrue(mentions(out, mm("Ivy", "Start with /marry <player>, /marry accept")), String.join("\n", out));
        assertTrue(mentions(out, "[Server] ❤ Marry ▸ Start with /marry <player>, /marry accept"), String.join("\n", out));
    }

    @Test
    void job3HelpShowsOnlyPermittedLinesAndClampsThePage() {
        run("join Hal", "join Hop op");
        // A player without staff rights gets 4 pages; page 99 is clamped to the last, which points
        // back to page 1.
        assertSaid(run("Hal /marry help"), mm("Hal", "Marry · Help | page 1/4"), mm("Hal", "/marry [player] · propose"));
        assertSaid(run("Hal /marry help 2"), mm("Hal", "Marry · Help | page 2/4"));
        List<String> last = run("Hal /marry help 99");
        assertSaid(last, mm("Hal", "Marry · Help | page 4/4"), mm("Hal", "→ /marry help 1 · first page"));
        assertFalse(mentions(run("Hal /marry help 3", "Hal /marry help 4"), "Staff"));
        // The op Hop gets a fifth page, which holds the staff lines such as reload.
        assertSaid(run("Hop /marry help 99"), mm("Hop", "Marry · Help | page 5/5"),
                mm("Hop", "/marry reload · reload config + data"));
    }

    @Test
    void job4ProposalReachesTargetAndBystandersAndRefusesBadTargets() {
        // Pax is moved to x 40 so he does not hear the proposal, while Pen, left nearby, does.
        run("join Pia", "join Pat", "join Pen", "join Pax", "Pax move 40 64 0");
        List<String> out = run("Pia /marry Pat");
        assertSaid(out, mm("Pia", "Proposal sent (60s)."), mm("Pat", "Pia proposed. /marry accept or /marry deny"),
                "[Pen] Pia proposed to Pat.");
        assertFalse(mentions(out, "[Pax]"));
        // Each refusal has its own answer: an unknown name, oneself, someone already married, and
        // a missing marry.propose permission.
        assertSaid(run("Pia /marry Nobody"), mm("Pia", "They're offline — wait for butterflies."));
        assertSaid(run("Pia /marry Pia"), mm("Pia", "You still need someone else ❤"));
        run("Pat /marry accept");
        assertSaid(run("Pen /marry Pat"), mm("Pen", "Hearts busy elsewhere."));
        assertSaid(run("Pen perm marry.propose false", "Pen /marry Pax"), mm("Pen", "You drift through without permission ❤"));
    }

    @Test
    void job5AcceptStoresTheMarriageAndCelebrates() throws Exception {
        run("join Abe", "join Amy", "Abe /marry Amy");
        List<String> out = run("Amy /marry accept");
        assertSaid(out, "[Server] Abe and Amy are now partners.", "[Abe] sound ENTITY_PLAYER_LEVELUP",
                "[Amy] sound ENTITY_PLAYER_LEVELUP", mm("Abe", "Amy accepted."), mm("Amy", "You're married!"));
        assertTrue(mentions(out, "[world] particle HEART x18"));
        // The 100 ticks let the stored data be written; data.yml must hold Abe's UUID joined to
        // another by an underscore, with Abe on either side.
        run("tick 100");
        String data = Files.readString(file("data.yml").toPath());
        assertTrue(data.contains(player("Abe").getUniqueId() + "_") || data.contains("_" + player("Abe").getUniqueId()));
        // The proposal is used up, so a second accept finds none.
        assertSaid(run("Amy /marry accept"), mm("Amy", "No ring waiting."));
    }

    @Test
    void job6DenyDeclinesAndTellsTheSuitor() {
        run("join Dee", "join Don", "Dee /marry Don");
        assertSaid(run("Don /marry deny"), mm("Don", "Declined politely."), mm("Dee", "Don declined — stay kind."));
        // The deny also used up the proposal.
        assertSaid(run("Don /marry deny"), mm("Don", "Nothing pending."));
    }

    @Test
    void job7InfoForSelfOthersAndConsole() {
        marry("Ian", "Ida");
        run("Ian /marry gender m", "Ian /marry pvpon");
        List<String> out = run("Ida /marry info Ian");
        // Info on Ian, asked by Ida, names Ida as partner and shows Ian's PvP and gender settings.
        assertSaid(out, mm("Ida", "Partner: Ida"), mm("Ida", "Partner sparring: enabled"), mm("Ida", "Locket label: Male"));
        assertTrue(mentions(out, mm("Ida", "Together since ")));
        assertSaid(run("Ida /marry info"), mm("Ida", "Partner: Ian"));
        assertSaid(run("/marry info Ian"), "[Server] ❤ Marry ▸ Partner: Ida");
        // The console may ask about anyone but must name someone; an unmarried or unknown name
        // gets its own answer.
        assertSaid(run("join Ink", "/marry info Ink"), "[Server] ❤ Marry ▸ Ink wears no ring.");
        assertSaid(run("/marry info Nobody"), "[Server] ❤ Marry ▸ No stories for that traveller.");
        assertSaid(run("/marry info"), "[Server] Console: specify a player — /marry info <name>");
    }

    @Test
    void job8DivorceTakesTwoSteps() {
        marry("Val", "Vic");
        // Confirm without a started divorce reads as an expired confirmation.
        assertSaid(run("Val /marry divorce confirm"),
                mm("Val", "Confirmation expired — run /marry divorce again to start over."));
        run("Val /marry divorce");
        List<String> out = run("Val /marry divorce confirm");
        assertSaid(out, mm("Val", "Chapter lovingly closed ❤"), mm("Vic", "You're divorced."), "[Server] Val divorced.");
        assertSaid(run("Vic /marry info"), mm("Vic", "Vic wears no ring."));
    }

    @Test
    void job23ListShowsCouplesOldestFirstAndAnEmptyPage() throws Exception {
        marry("Lea", "Leo");
        // The pause gives the two marriages distinct times, so oldest-first has a defined order;
        // each pair may be listed in either name order.
        Thread.sleep(5);
        marry("Liz", "Lou");
        List<String> out = run("/marry list");
        assertTrue(out.indexOf(out.stream().filter(l -> l.endsWith("Lea ❤ Leo") || l.endsWith("Leo ❤ Lea")).findFirst().get())
                < out.indexOf(out.stream().filter(l -> l.endsWith("Liz ❤ Lou") || l.endsWith("Lou ❤ Liz")).findFirst().get()));
        // Page 99 is past the end and reports an empty page.
        assertSaid(run("/marry list 99"), "[Server] ❤ Marry ▸ Empty page.");
    }

    @Test
    void job24ForceMarryDissolvesOldBonds() {
        marry("Fay", "Fin");
        run("join Fox");
        // Forcing Fay onto Fox dissolves Fay's marriage to Fin, leaving Fin single.
        assertSaid(run("/marry forcemarry Fay Fox"), "[Server] Fay and Fox are now partners.", "[Server] ❤ Marry ▸ Done.");
        assertSaid(run("Fin /marry info"), mm("Fin", "Fin wears no ring."));
        assertSaid(run("Fox /marry info"), mm("Fox", "Partner: Fay"));
        assertSaid(run("/marry forcemarry Fay Nobody"), "[Server] ❤ Marry ▸ Need real adventurers.");
    }

    @Test
    void job25ForceDivorceRemovesTheMarriage() {
        marry("Gus", "Gia");
        assertSaid(run("/marry forcedivorce Gus"), "[Server] ❤ Marry ▸ Cleared bonds for Gus.");
        assertSaid(run("Gia /marry info"), mm("Gia", "Gia wears no ring."));
        assertSaid(run("/marry forcedivorce Nobody"), "[Server] ❤ Marry ▸ Unknown player.");
    }

    @Test
    void job27PriestTogglesTheStoredFlag() {
        run("join Pri");
        assertSaid(run("/marry priest Pri"), "[Server] ❤ Marry ▸ Pri may officiate now ❤");
        // Running priest twice grants, then revokes.
        assertSaid(run("/marry priest Pri"), "[Server] ❤ Marry ▸ Revoked officiant rights for Pri.");
    }

    @Test
    void job28CeremonyByAPriestAndItsRefusals() {
        run("join Cal", "join Cam", "join Cat", "join Cox", "/marry priest Cal");
        // A ceremony needs a priest or marry.admin, two different players, both online, and
        // neither already married.
        assertSaid(run("Cox /marry ceremony Cam Cat"), mm("Cox", "Need priest sparkles or marry.admin."));
        assertSaid(run("Cal /marry ceremony Cam Cam"), mm("Cal", "Even weddings need two candles."));
        assertSaid(run("Cal /marry ceremony Cam Nobody"), mm("Cal", "Both players must be online for the bells."));
        assertSaid(run("Cal /marry ceremony Cam Cat"), "[Server] ❤ Cal blesses Cam & Cat ❤",
                mm("Cam", "You're officially each other's favorite plot twist ❤"));
        assertSaid(run("Cal /marry ceremony Cam Cox"), mm("Cal", "Someone's already spoken for."));
    }

    @Test
    void permissionDenialsAndPlayersOnlyAnswers() {
        run("join Nan");
        assertSaid(run("Nan /marry list"), mm("Nan", "You drift through without permission ❤"));
        assertSaid(run("Nan /marry forcemarry Nan Nan"), mm("Nan", "You drift through without permission ❤"));
        assertSaid(run("Nan perm marry.tp false", "Nan /marry tp"), mm("Nan", "You drift through without permission ❤"));
        assertSaid(run("/marry tp"), "[Server] Players only.");
        assertSaid(run("/mc hi"), "[Server] Players only.");
        assertSaid(run("/hug"), "[Server] Players only.");
        assertSaid(run("/marry Nan"), "[Server] Players only for proposals.");
    }

    @Test
    void proposalsExpireAndAnswersRecheckTheVows() throws Exception {
        run("join Eve", "join Eli", "join Ema");
        // Timeout 0 makes the proposal already expired when Eli answers.
        config("marry.proposal-timeout-seconds", 0);
        run("Eve /marry Eli");
        assertSaid(run("Eli /marry accept"), mm("Eli", "No ring waiting."));
        config("marry.proposal-timeout-seconds", 60);
        // Eli is force-married after Eve's proposal, so the accept rechecks and finds the vows in
        // conflict.
        run("Eve /marry Eli", "/marry forcemarry Eli Ema");
        assertSaid(run("Eli /marry accept"), mm("Eli", "Vows conflict."));
        // Ema's proposal to Eve is gone once Ema leaves.
        run("Ema /marry Eve", "quit Ema");
        assertSaid(run("Eve /marry accept"), mm("Eve", "No ring waiting."));
    }

    @Test
    void divorceConfirmationLapsesAfterItsWindow() throws Exception {
        marry("Wes", "Wyn");
        // A timeout of -1 makes the confirmation window already closed when confirm runs, and the
        // marriage stays.
        config("marry.divorce-confirm-timeout-seconds", -1);
        run("Wes /marry divorce");
        assertSaid(run("Wes /marry divorce confirm"),
                mm("Wes", "Confirmation expired — run /marry divorce again to start over."));
        config("marry.divorce-confirm-timeout-seconds", 60);
        assertSaid(run("Wes /marry info"), mm("Wes", "Partner: Wyn"));
    }

    @Test
    void listPagesFollowTheConfiguredSize() throws Exception {
        marry("Kim", "Kit");
        // With one couple a page, page 2 shows only the entry numbered 2, so numbering continues
        // across pages.
        config("marry.list-page-size", 1);
        List<String> out = run("/marry list 2");
        config("marry.list-page-size", 8);
        // Asking for 1 help line a page still yields 4, the floor named in the assertion message.
        config("marry.help-lines-per-page", 1);
        List<String> help = run("Kim /marry help");
        config("marry.help-lines-per-page", 9);
        assertSaid(out, "[Server] ❤ Marry ▸ Registered couples — page 2");
        assertTrue(mentions(out, "[Server] ❤ Marry ▸ 2. "));
        assertFalse(mentions(out, "[Server] ❤ Marry ▸ 1. "));
        assertEquals(6, help.size(), "the header, four lines (the floor) and the next-page hint");
    }
}
