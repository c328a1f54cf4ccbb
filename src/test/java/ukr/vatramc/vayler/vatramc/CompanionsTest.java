/*
 * Checks achievements fed by other plug-ins: economy balance, towns and nations, marriages,
 * bounties and brews, each driven by console lines that fire that plug-in's events. done() reads a
 * completion directly, while progress() saves first and then reads progress.yml. Two tests raise
 * trigger amounts before start so that counts stay visible without completing.
 */
package ukr.vatramc.vayler.vatramc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ukr.vatramc.vayler.vatramc.Harness.got;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dre.brewery.Brew;
import me.clip.placeholderapi.PlaceholderAPI;

import ukr.vatramc.vayler.vatramc.Listeners.MarriageListener;

class CompanionsTest {
    @TempDir
    Path dir;

    @Test
    void balanceAchievementOnJoinAndEveryMinute() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            // Both accounts are linked with 0 minutes so that the join welcome awaited below is
            // sent.
            h.portal.command("account Steve 0 0");
            h.portal.command("account Alex 0 0");
            // The balances sit either side of the line: 5000 is expected to qualify and 4999.99
            // not.
            h.run("eco set Steve 5000");
            h.run("eco set Alex 4999.99");
            Player steve = h.join("Steve");
            Player alex = h.join("Alex");
            h.await(() -> got(steve.received, "VatraMC =====") && got(alex.received, "VatraMC ====="));
            // Steve qualifies through the check at join, before any ticks are run.
            assertTrue(h.done(steve, "rich"), "checked at join");
            // 1500 ticks cover more than one periodic check, and Alex is still short.
            h.ticks(1500);
            assertFalse(h.done(alex, "rich"));
            h.run("eco set Alex 6000");
            // After the raise, 1200 ticks (one minute at 20 ticks a second) bring the next check,
            // and the grant then reaches the portal.
            h.ticks(1200);
            assertTrue(h.done(alex, "rich"));
            h.await(() -> h.unlocked("Alex", "Багатій"));
        }
    }

    @Test
    void withoutVaultNoBalanceIsChecked() throws Exception {
        // start("Vault") leaves Vault out, and the plug-in still enables, only without a Vault
        // hook.
        try (Harness h = new Harness(dir.toFile()).start("Vault")) {
            assertTrue(h.plugin().isEnabled());
            assertNull(h.plugin().getVaultHook());
        }
    }

    @Test
    void townyEventsReachTheRightPlayer() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            Player steve = h.join("Steve");
            Player alex = h.join("Alex");
            // Founding a town makes Steve both its founder and its mayor.
            h.run("town new Steve Kyiv");
            assertTrue(h.done(steve, "town_founder") && h.done(steve, "mayor"));
            // Joining a town counts for the added player only.
            h.run("town add Kyiv Alex");
            assertTrue(h.done(alex, "citizen"));
            assertFalse(h.done(steve, "citizen"));
            // A town claim is credited to the town's mayor, while a plot claim is credited to the
            // player who makes it.
            h.run("town claim Kyiv");
            assertTrue(h.done(steve, "landlord"));
            h.run("plot claim Alex");
            assertTrue(h.done(alex, "landlord"));
            // Alex becomes mayor, but king also needs the town to be a capital.
            h.run("town mayor Kyiv Alex");
            assertTrue(h.done(alex, "mayor"));
            assertFalse(h.done(alex, "king"), "Kyiv is no capital yet");
            h.run("nation new Kyiv Ukraine");
            assertTrue(h.done(alex, "king"), "the mayor of the capital founds the nation");
            // After both are revoked, making Alex mayor again grants both, since Kyiv is now a
            // capital.
            h.run("vatramc revoke Alex king");
            h.run("vatramc revoke Alex mayor");
            h.run("town mayor Kyiv Alex");
            assertTrue(h.done(alex, "mayor") && h.done(alex, "king"), "a capital's mayor is king");
            assertFalse(h.done(steve, "king"));
        }
    }

    @Test
    void marriageAndDivorceCountOnceEach() throws Exception {
        // Amounts of 5 keep both achievements open so their counts can be read. The harness is
        // built before start so that this config applies at the first start.
        Harness h = new Harness(dir.toFile()).config("achievements.wedding.trigger.amount", 5, "achievements.divorce.trigger.amount", 5);
        try (h) {
            h.start();
            Player steve = h.join("Steve");
            Player alex = h.join("Alex");
            Player bob = h.join("Bob");
            h.ticks(20);
            h.run("marry Steve Alex");
            h.ticks(10);
            // Bob's proposal to Carl, who is not online, still counts a wedding for Bob.
            h.run("as Bob /marry Carl");
            h.ticks(10);
            assertEquals(1, h.progress(steve, "wedding"));
            assertEquals(1, h.progress(alex, "wedding"));
            assertEquals(1, h.progress(bob, "wedding"));

            // A divorce counts for both partners, and remarrying then takes Alex's wedding count
            // to 2.
            h.run("as Steve /marry divorce");
            h.ticks(10);
            assertEquals(1, h.progress(steve, "divorce"));
            assertEquals(1, h.progress(alex, "divorce"));
            h.run("as Steve /marry Alex");
            h.ticks(10);
            assertEquals(2, h.progress(alex, "wedding"));

            // Carl joins already married to Bob and is counted the first time he is seen. The
            // later divorce then counts for him too.
            Player carl = h.join("Carl");
            h.ticks(20);
            h.run("marry divorce Bob");
            h.ticks(10);
            assertEquals(1, h.progress(carl, "wedding"), "married when first seen");
            assertEquals(1, h.progress(carl, "divorce"));

            // A second listener, as after a reload, must not count the existing marriage again.
            new MarriageListener(h.plugin(), h.plugin().getProgressManager());
            assertEquals(2, h.progress(alex, "wedding"), "a reload has seen them before");
        }
    }

    @Test
    void placeholderAnswersFirstAndReflectionWithoutIt() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            // The expansion answers "true" for every key, so Dave counts as married without any
            // marriage being made.
            PlaceholderAPI.registerExpansion("marriagemaster", (p, key) -> "true");
            Player dave = h.join("Dave");
            h.ticks(20);
            assertTrue(h.done(dave, "wedding"), "PlaceholderAPI says married");
        }
        // A separate folder gives fresh data, and PlaceholderAPI is left out, so the same
        // expansion is ignored and only a real marriage counts.
        try (Harness h = new Harness(dir.resolve("without").toFile()).start("PlaceholderAPI")) {
            PlaceholderAPI.registerExpansion("marriagemaster", (p, key) -> "true");
            Player dave = h.join("Dave");
            h.ticks(20);
            assertFalse(h.done(dave, "wedding"));
            h.join("Eve");
            h.run("marry Dave Eve");
            h.ticks(10);
            assertTrue(h.done(dave, "wedding"), "from the player data by reflection");
        }
    }

    @Test
    void claimedBountyCountsForTheClaimant() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            Player steve = h.join("Steve");
            h.join("Alex");
            // Steve claims the bounty on Alex, and the claimant is the one credited.
            h.run("bounty claim Steve Alex");
            assertTrue(h.done(steve, "bounty_hunter"));
        }
    }

    @Test
    void brewsCountOnceWithQualityRecipePukeAndLore() throws Exception {
        // Every brew counts toward drinks, and 20 are needed, so the count stays open and visible.
        Harness h = new Harness(dir.toFile()).config("achievements.drinks.trigger.type", "BREWERY_DRINK",
                "achievements.drinks.trigger.variable", "ANY", "achievements.drinks.trigger.amount", 20);
        try (h) {
            h.start();
            Player steve = h.join("Steve");
            Player alex = h.join("Alex");
            // Quality 7 is not enough for brewer, while quality 8 is.
            h.run("brew drink Alex 7 Golden Mead");
            assertFalse(h.done(alex, "brewer"));
            h.run("brew drink Steve 8 Golden Mead");
            assertTrue(h.done(steve, "brewer"));
            // One drink fires both the brewery's drink event and an item consume, yet drinks rises
            // by only 1.
            assertEquals(1, h.progress(steve, "drinks"), "drink event and item consume count once");
            assertEquals(1, h.progress(steve, "mead_lover"));

            h.run("brew puke Steve");
            assertTrue(h.done(steve, "too_much"));

            // Each wait lets over half a second of real time pass, so the next drink is not merged
            // with the one before.
            Thread.sleep(510);
            // A potion whose lore shows stars counts as a brew, while milk and a potion with other
            // lore do not.
            h.run("consume Steve POTION Якість ★★★");
            assertEquals(2, h.progress(steve, "drinks"));
            Thread.sleep(510);
            h.run("consume Steve MILK_BUCKET");
            h.run("consume Steve POTION Просто вода");
            assertEquals(2, h.progress(steve, "drinks"));

            // An item made from a Brew is counted, and its recipe, Golden Mead, raises mead_lover
            // to 2.
            h.server.getPluginManager().callEvent(new PlayerItemConsumeEvent(steve, new Brew(5, "Golden Mead").createItem()));
            assertEquals(3, h.progress(steve, "drinks"));
            assertEquals(2, h.progress(steve, "mead_lover"), "Brew.get gives the recipe");
        }
    }
}
