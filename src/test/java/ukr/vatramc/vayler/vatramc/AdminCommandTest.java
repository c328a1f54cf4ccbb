/*
 * Drives the plug-in's commands and checks their effects on the saved YAML files, on the Portal
 * server and on the messages that players and the console receive. Each test starts a server in
 * its own temporary folder and closes it through try-with-resources, so files written by one test
 * never reach another. A line written as "as Name /command" runs as that player. A bare line runs
 * from the console, which is how the player-only and permission checks are reached.
 */
package ukr.vatramc.vayler.vatramc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ukr.vatramc.vayler.vatramc.Harness.got;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandTest {
    @TempDir
    Path dir;

    @Test
    void notificationSwitchesAreKeptAcrossRestarts() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            Player steve = h.join("Steve");
            String key = steve.getUniqueId().toString();
            h.run("as Steve /vnotify off");
            // With a default of true, this passes only if "off" wrote an explicit false under the
            // player's UUID string.
            assertFalse(h.yaml("notifications_settings.yml").getBoolean(key, true));
            h.run("as Steve /vnotify on");
            // The default is now false, so the check needs a stored true.
            assertTrue(h.yaml("notifications_settings.yml").getBoolean(key, false));
            // Without an argument the command toggles, which turns the setting that was just
            // enabled off again.
            h.run("as Steve /vnotify");
            assertFalse(h.plugin().isNotificationsEnabled(steve.getUniqueId()));
            // /verify notify also toggles, and here it switches notifications back on.
            h.run("as Steve /verify notify");
            assertTrue(h.plugin().isNotificationsEnabled(steve.getUniqueId()));
            // /verify notifications toggles once more and leaves notifications off, which is the
            // state checked after the restart.
            h.run("as Steve /verify notifications");
            assertTrue(got(steve.received, "Сповіщення з сайту вимкнено! (Увімкнути: /verify notify)"));

            // The restart reloads the plug-in, so the off state read next has to come from
            // notifications_settings.yml.
            h.restart();
            assertFalse(h.plugin().isNotificationsEnabled(steve.getUniqueId()));
            // From the console the command is refused as player-only.
            h.run("vnotify on");
            assertTrue(got(h.server.console.received, "лише для гравців"));
        }
    }

    @Test
    void connectSavesTheTokenAndSyncs() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().config("pluginToken", "").start()) {
            // There are two spaces before the token, and the command still saves it to config.yml.
            // The sync that follows pushes all 18 shipped achievements to the portal.
            h.run("vatramc connect  " + Harness.TOKEN);
            assertEquals(Harness.TOKEN, h.yaml("config.yml").getString("pluginToken", null));
            h.await(() -> h.portal.getState().catalogue.size() == 18);
        }
    }

    @Test
    void reloadTakesNewAchievementsAndToken() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            // Only the file changes here, and the running plug-in keeps its old list until the
            // reload, so the next lookup returns null.
            h.config("achievements.miner.name", "Шахтар", "achievements.miner.trigger.type", "block_break", "pluginToken", "new-token");
            assertEquals(null, h.plugin().getAchievementManager().getAchievement("miner"));
            h.run("vatramc reload");
            assertEquals("new-token", h.plugin().pluginToken);
            // The achievement is stored as "miner" but looked up as "MINER", so the test expects
            // the case of the id not to matter.
            assertEquals("Шахтар", h.plugin().getAchievementManager().getAchievement("MINER").name);
            Player steve = h.join("Steve");
            // The trigger type was written in lower case with no variable, and a single broken
            // DIRT block is expected to complete it.
            h.run("break Steve DIRT");
            assertTrue(h.done(steve, "miner"), "no variable matches any block");
        }
    }

    @Test
    void giveSendsOnlyForAnOnlinePlayerAndAKnownId() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            // Steve is linked with 0 minutes so that give can reach his portal account.
            h.joinLinked("Steve", 0);
            // Both refusals go to the console: first an offline name, then an id that is not in
            // config.yml.
            h.run("vatramc give Ghost diamonds");
            assertTrue(got(h.server.console.received, "Гравця Ghost не знайдено онлайн."));
            h.run("vatramc give Steve nothing");
            assertTrue(got(h.server.console.received, "Досягнення з ID 'nothing' не знайдено у config.yml!"));
            h.run("vatramc give Steve diamonds");
            assertTrue(got(h.server.console.received, "Досягнення 'Діаманти!' надіслано гравцю Steve"));
            h.await(() -> h.unlocked("Steve", "Діаманти!"));
            // The account ends up holding exactly one entry, so give sent the achievement once.
            assertEquals(List.of("Діаманти!"), List.copyOf(h.portal.account("Steve").achievements));
        }
    }

    @Test
    void revokeLetsTheAchievementBeEarnedAgain() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            Player steve = h.join("Steve");
            // A single DIAMOND_ORE block completes diamonds.
            h.run("break Steve DIAMOND_ORE");
            assertTrue(h.done(steve, "diamonds"));
            // Revoke clears both the completion and the progress, which is why the next break
            // completes the achievement again.
            h.run("vatramc revoke Steve diamonds");
            assertFalse(h.done(steve, "diamonds"));
            assertEquals(0, h.progress(steve, "diamonds"));
            h.run("break Steve DIAMOND_ORE");
            assertTrue(h.done(steve, "diamonds"));
            // removeach clears the completion in the same way.
            h.run("vatramc removeach Steve diamonds");
            assertFalse(h.done(steve, "diamonds"));
            // An offline name is refused with the same message that give uses.
            h.run("vatramc revoke Ghost diamonds");
            assertTrue(got(h.server.console.received, "Гравця Ghost не знайдено онлайн."));
        }
    }

    @Test
    void eventCountsCustomProgressUpToTheAmount() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            Player steve = h.join("Steve");
            // The amount for boss_slayer is above 2, so it stays open.
            h.run("vatramc event Steve boss_kill 2");
            assertEquals(2, h.progress(steve, "boss_slayer"));
            assertFalse(h.done(steve, "boss_slayer"));
            // A non-numeric amount falls back to +1, which takes progress from 2 to 3 and
            // completes the achievement.
            h.run("vatramc event Steve boss_kill many");
            assertTrue(got(h.server.console.received, "Додано +1 до події 'boss_kill'"));
            assertTrue(h.done(steve, "boss_slayer"));
            // Adding 5 to a completed 3 leaves 3, because progress stops at the amount.
            h.run("vatramc event Steve boss_kill 5");
            assertEquals(3, h.progress(steve, "boss_slayer"));
        }
    }

    @Test
    void restoreResendsCompletionsOfKnownPlayers() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            h.joinLinked("Steve", 0);
            h.run("break Steve DIAMOND_ORE");
            h.run("kill Steve ZOMBIE");
            h.await(() -> h.unlocked("Steve", "Діаманти!") && h.unlocked("Steve", "Мисливець на нечисть"));
            h.restart();
            // The portal's state is shared with its server threads, so the list is cleared under
            // the same lock that unlocked() takes.
            synchronized (h.portal) {
                h.portal.account("Steve").achievements.clear();
            }
            // The completion survived the restart in the plug-in's files, and restore resends this
            // id for each player who holds it, here 1.
            h.run("vatramc restore diamonds");
            assertTrue(got(h.server.console.received, "Відновлено досягнення 'diamonds' для 1 гравців"));
            h.await(() -> h.unlocked("Steve", "Діаманти!"));
            // restore-all resends every completion, here 2 records: diamonds and the ZOMBIE kill.
            h.run("vatramc restore-all");
            assertTrue(got(h.server.console.received, "Успішно надіслано 2 записів"));
            h.await(() -> h.unlocked("Steve", "Мисливець на нечисть"));
        }
    }

    @Test
    void removedAchievementsAreHeldUntilConfirmedOrCancelled() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            // Waits for the startup sync to put divorce on the portal before it is removed.
            h.await(() -> h.portal.getState().catalogue.containsKey("Розлучення"));
            // With nothing pending, both commands only report that fact.
            h.run("vatramc confirm-delete");
            h.run("vatramc cancel-delete");
            assertTrue(got(h.server.console.received, "Немає досягнень, що очікують підтвердження."));
            assertTrue(got(h.server.console.received, "Немає досягнень для скасування."));

            // Setting a key to null removes it from config.yml.
            h.config("achievements.divorce", null);
            h.run("vatramc reload");
            // After the reload the removed entry is copied to archived_achievements.yml, and its
            // id stays registered until the removal is confirmed.
            assertEquals("Розлучення", h.yaml("archived_achievements.yml").getString("divorce.name", null));
            assertTrue(h.yaml("known_achievements.yml").getStringList("registered_ids").contains("divorce"));
            // Confirming drops the achievement from the portal catalogue and from registered_ids.
            h.run("vatramc confirm-delete");
            assertTrue(got(h.server.console.received, "Видалення досягнень підтверджено"));
            h.await(() -> !h.portal.getState().catalogue.containsKey("Розлучення"));
            assertFalse(h.yaml("known_achievements.yml").getStringList("registered_ids").contains("divorce"));

            // The wedding section is kept as a raw object so it can be written back unchanged.
            Object wedding = h.yaml("config.yml").get("achievements.wedding");
            h.config("achievements.wedding", null);
            h.run("vatramc reload");
            // Restoring the section before anything is confirmed releases the hold on it.
            h.config("achievements.wedding", wedding);
            h.run("vatramc reload");
            assertFalse(h.plugin().getAchievementManager().hasPendingDeletions(), "put back, no longer held");
            h.config("achievements.wedding", null);
            // Wedding is removed again, and this time the removal is cancelled rather than
            // confirmed.
            h.run("vatramc reload");
            h.run("vatramc cancel-delete");
            assertTrue(got(h.server.console.received, "Видалення скасовано."));
            assertFalse(h.plugin().getAchievementManager().hasPendingDeletions());
        }
    }

    @Test
    void helpRefusalAndTabCompletion() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            Player steve = h.join("Steve");
            // An unknown subcommand prints the list of available commands.
            h.run("vatramc what");
            assertTrue(got(h.server.console.received, "Доступні команди:"));
            // Steve is not an operator, so the command is refused and he is offered no
            // completions.
            h.run("as Steve /vatramc reload");
            assertTrue(got(steve.received, "У вас немає прав для цієї команди."));
            assertEquals(List.of(), h.server.tabComplete(steve, "vatramc "));

            // The console is offered the subcommands that start with "re", in this order.
            assertEquals(List.of("reload", "restore", "restore-all", "revoke"), h.server.tabComplete(h.server.console, "vatramc re"));
            // After give, the second argument completes online names and the third completes
            // achievement ids. The same id completion applies after restore, while after event and
            // a player nothing is offered.
            assertEquals(List.of("Steve"), h.server.tabComplete(h.server.console, "vatramc give St"));
            assertEquals(List.of("diamonds", "divorce"), h.server.tabComplete(h.server.console, "vatramc give Steve di"));
            assertEquals(List.of("wedding", "week_streak"), h.server.tabComplete(h.server.console, "vatramc restore we"));
            assertEquals(List.of(), h.server.tabComplete(h.server.console, "vatramc event Steve "));

            // Once the console makes Steve an operator, his reload succeeds.
            h.run("op Steve");
            h.run("as Steve /vatramc reload");
            assertTrue(got(steve.received, "Конфігурацію, токен та досягнення перезавантажено!"));
        }
    }
}
