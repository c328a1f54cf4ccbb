/*
 * Exercises the plug-in's work with the portal: join reminders and welcomes, the repeating
 * reminder, /verify linking, message notifications, playtime and online reports, and the pending
 * queue for failed grants. Most checks await a condition while ticking, since portal replies
 * arrive on other threads. A few spend real time where minutes or short windows are counted by the
 * clock.
 */
package ukr.vatramc.vayler.vatramc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ukr.vatramc.vayler.vatramc.Harness.count;
import static ukr.vatramc.vayler.vatramc.Harness.got;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalJobsTest {
    private static final String REMINDER = "Ти ще не зареєстрований";

    @TempDir
    Path dir;

    @Test
    void joinRemindsUnlinkedAndWelcomesAutoLinkedWithAchievements() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            // The tick at join is recorded so the delay of the first reminder can be measured.
            long joined = h.server.getScheduler().getCurrentTick();
            Player steve = h.join("Steve");
            h.await(() -> got(steve.received, REMINDER));
            assertTrue(h.server.getScheduler().getCurrentTick() - joined >= 100, "not before 100 ticks");
            // The reminder carries a link to the portal's own address.
            assertTrue(got(steve.received, "(click OPEN_URL " + "http://127.0.0.1:" + h.portal.getPort() + ")"));

            // Alex already has 130 minutes, past two hours, and is linked at join. The welcome
            // grants both achievements and shows 2 whole hours.
            h.portal.command("account Alex 130 6");
            Player alex = h.join("Alex");
            h.await(() -> got(alex.received, "Ви отримали досягнення: Перші дві години") && got(alex.received, "Ви отримали досягнення: Тиждень з нами"));
            assertTrue(got(alex.received, "Награно на сервері: 2 год."));
            assertTrue(got(alex.received, "(sound ENTITY_PLAYER_LEVELUP)"));
            assertTrue(h.unlocked("Alex", "Тиждень з нами") && h.unlocked("Alex", "Перші дві години"));
            // A linked player never gets the reminder.
            assertFalse(got(alex.received, REMINDER));
        }
    }

    @Test
    void reminderRepeatsOnItsIntervalForUnlinkedOnly() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().config("unverifiedReminder.intervalMinutes", 1, "unverifiedReminder.sound", "ENTITY_EXPERIENCE_ORB_PICKUP").start()) {
            h.portal.command("account Alex 0 0");
            Player alex = h.join("Alex");
            Player steve = h.join("Steve");
            // Waits for the first reminder, the tracker and Alex's welcome before any ticks are
            // counted.
            h.await(() -> count(steve.received, REMINDER) == 1 && h.plugin().getPlaytimeTracker() != null && got(alex.received, "VatraMC ====="));
            // One interval of 1 minute (1200 ticks) adds exactly one reminder, with its configured
            // sound, for Steve only.
            h.ticks(1200);
            assertEquals(2, count(steve.received, REMINDER));
            assertEquals(2, count(steve.received, "(sound ENTITY_EXPERIENCE_ORB_PICKUP)"));
            assertFalse(got(alex.received, REMINDER));
        }
    }

    @Test
    void noRepeatingReminderWhenDisabled() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().config("unverifiedReminder.enabled", false, "unverifiedReminder.intervalMinutes", 1).start()) {
            Player steve = h.join("Steve");
            h.await(() -> got(steve.received, REMINDER));
            // With the repeat disabled, 2400 ticks add nothing after the reminder sent at join.
            h.ticks(2400);
            assertEquals(1, count(steve.received, REMINDER));
        }
    }

    @Test
    void verifyLinksWithAValidCodeOnly() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            Player steve = h.join("Steve");
            String code = h.portal.command("code");
            // A code given in lower case is accepted.
            h.run("as Steve /verify " + code.toLowerCase());
            h.await(() -> got(steve.received, "Успіх! Твій акаунт прив'язано"));
            assertTrue(h.portal.account("Steve").linked);

            // Using the same code a second time is refused as invalid.
            h.run("as Steve /verify " + code);
            h.await(() -> got(steve.received, "Код недійсний"));
            h.run("as Steve /verify");
            assertTrue(got(steve.received, "Використання: /verify <код_з_сайту>"));
            // From the console, /verify is refused because it needs a player in the game.
            h.run("verify " + code);
            assertTrue(got(h.server.console.received, "лише гравець у грі"));

            // With the portal down the request fails, and a connection error reaches the player.
            h.portal.stop();
            h.run("as Steve /verify ZZZZZZ");
            h.await(() -> got(steve.received, "Не вдалося з'єднатися з платформою"));
        }
    }

    @Test
    void portalMessagesReachOnlyPlayersWithNotificationsOn() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            Player steve = h.join("Steve");
            // A message addressed to "steve" in lower case still reaches Steve, with sender, text,
            // a link to the messages page and a sound.
            h.portal.command("msg Alex steve привіт, як справи?");
            h.await(() -> got(steve.received, "Текст: \"привіт, як справи?\""));
            assertTrue(got(steve.received, "Від: Alex"));
            assertTrue(got(steve.received, "(click OPEN_URL http://127.0.0.1:" + h.portal.getPort() + "/messages)"));
            assertTrue(got(steve.received, "(sound ENTITY_EXPERIENCE_ORB_PICKUP)"));

            h.run("as Steve /vnotify off");
            h.portal.command("msg Alex Steve друге");
            // The portal hands the notification over, but with notifications off nothing is shown.
            // settle() gives any late reply 300 ms to arrive.
            h.await(() -> h.portal.getState().notifications.isEmpty());
            h.settle(300);
            assertFalse(got(steve.received, "друге"));
        }
    }

    /** Waits for one real minute, as the tracker counts wall-clock minutes. */
    @Test
    void playtimeMinutesAndOnlineListReachThePortal() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            // Starting at 119 minutes means one more reported minute makes 120.
            h.joinLinked("Alex", 119);
            long start = System.currentTimeMillis();
            // For 61 s of real time the ticks are held under 1100, then brought up to 1200, so
            // tick 1200 comes only after a real minute has passed.
            while (System.currentTimeMillis() - start < 61_000) {
                Thread.sleep(100);
                if (h.server.getScheduler().getCurrentTick() < 1100) h.ticks(1);
            }
            h.ticks(1200 - (int) h.server.getScheduler().getCurrentTick());
            // The report takes Alex to 120 minutes and the online list to just Alex, and the
            // two-hour achievement follows.
            h.await(() -> h.portal.account("Alex").minutes == 120);
            assertEquals(List.of("Alex"), h.portal.getState().online);
            h.await(() -> h.unlocked("Alex", "Перші дві години"));

            // Quitting empties the online list. Steve then joins, and the list sent at stop holds
            // only him.
            h.run("quit Alex");
            h.await(() -> h.portal.getState().online.isEmpty());
            h.join("Steve");
            h.server.stop();
            assertEquals(List.of("Steve"), h.portal.getState().online);
        }
    }

    @Test
    void failedGrantsWaitInPendingUntilThePortalIsBack() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            h.joinLinked("Steve", 0);
            // A grant made while the portal is down is queued in pending.yml as "nick:id".
            h.portal.stop();
            h.run("break Steve DIAMOND_ORE");
            h.await(() -> h.yaml("pending.yml").getStringList("queue").contains("Steve:diamonds"));

            // portal() restarts the portal on the same port and state file, and 2400 ticks let the
            // retry send the grant and empty the queue.
            h.portal();
            h.ticks(2400);
            h.await(() -> h.unlocked("Steve", "Діаманти!") && h.yaml("pending.yml").getStringList("queue").isEmpty());

            // Bob has no account, so the portal's refusal is logged and nothing is queued.
            h.join("Bob");
            h.run("break Bob DIAMOND_ORE");
            h.await(() -> h.log.stream().anyMatch(l -> l.contains("Не вдалося зарахувати досягнення для Bob")));
            assertTrue(h.yaml("pending.yml").getStringList("queue").isEmpty());
        }
    }

    @Test
    void otherPluginsGrantCustomAchievements() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            Player steve = h.joinLinked("Steve", 0);
            // The API grant takes a name, a material and a description, and it leaves no entry in
            // progress.yml.
            h.plugin().getAchievementAPI().grantCustomAchievement(steve, "Дракон", "DRAGON_EGG", "Переможи дракона");
            h.await(() -> got(steve.received, "Ви отримали досягнення: Дракон"));
            assertTrue(h.unlocked("Steve", "Дракон"));
            h.plugin().getProgressManager().saveAll();
            assertFalse(h.yaml("progress.yml").contains(steve.getUniqueId().toString()), "no achievement of config.yml");

            // Grants made through the API follow the same pending path while the portal is down.
            h.portal.stop();
            h.plugin().getAchievementAPI().grantCustomAchievement(steve, "Вітер", "FEATHER", "Політай");
            h.await(() -> !h.yaml("pending.yml").getStringList("queue").isEmpty());
            h.portal();
            h.ticks(2400);
            h.await(() -> h.unlocked("Steve", "Вітер"));
        }
    }
}
