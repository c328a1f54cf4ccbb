/*
 * Covers start-up and shutdown: the files created on enable, achievements loaded from config.yml
 * up to a cap, command registration, and progress saved on a timer and on stop. It also checks the
 * vanilla kill and block-break triggers.
 */
package ukr.vatramc.vayler.vatramc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ukr.vatramc.vayler.vatramc.Commands.AdminCommand;
import ukr.vatramc.vayler.vatramc.Commands.VerifyCommand;
import ukr.vatramc.vayler.vatramc.Commands.VnotifyCommand;

class LifecycleTest {
    @TempDir
    Path dir;

    @Test
    void enableCreatesFilesLoadsAchievementsAndRegistersCommands() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            // Each data file has to exist right after enable.
            for (String f : new String[]{"notifications_settings.yml", "known_achievements.yml", "archived_achievements.yml", "pending.yml", "progress.yml"}) {
                assertTrue(new File(h.data, f).isFile(), f);
            }
            // The shipped config holds 18 achievements, and every one of them is registered as a
            // known id.
            assertEquals(18, h.plugin().getAchievementManager().getAllAchievements().size());
            assertEquals(18, h.yaml("known_achievements.yml").getStringList("registered_ids").size());
            assertInstanceOf(VerifyCommand.class, h.server.getCommand("verify").getExecutor());
            assertInstanceOf(AdminCommand.class, h.server.getCommand("vatramc").getExecutor());
            assertInstanceOf(VnotifyCommand.class, h.server.getCommand("vnotify").getExecutor());
            // Without a portal no token is set, and the plug-in logs a banner asking for one.
            assertTrue(h.log.stream().anyMatch(l -> l.contains("Вкажіть pluginToken")), "banner for the unset token");

            Player steve = h.join("Steve");
            h.run("vatramc event Steve boss_kill 1");
            // Stopping the server writes progress.yml without waiting for the timer.
            h.server.stop();
            assertEquals(1, h.yaml("progress.yml").getInt(steve.getUniqueId() + ".boss_slayer.progress", 0));
        }
    }

    @Test
    void enableSyncsTheListAndNoBannerWithAToken() throws Exception {
        try (Harness h = new Harness(dir.toFile()).portal().start()) {
            h.await(() -> h.portal.getState().catalogue.size() == 18);
            assertTrue(h.portal.getState().catalogue.containsKey("Діаманти!"));
            assertFalse(h.log.stream().anyMatch(l -> l.contains("Вкажіть pluginToken")));
        }
    }

    @Test
    void atMostSixtyAchievementsLoadInConfigOrder() throws Exception {
        Harness h = new Harness(dir.toFile());
        // 65 extras appended after the 18 shipped achievements make 83 entries.
        for (int i = 0; i < 65; i++) h.config("achievements.extra" + i + ".name", "Extra " + i);
        try (h) {
            h.start();
            // Only the first 60 in file order load: the 18 shipped, led by week_streak, then
            // extra0 to extra41. So extra45 is dropped, while the log still reports all 83.
            assertEquals(60, h.plugin().getAchievementManager().getAllAchievements().size());
            assertEquals("week_streak", h.plugin().getAchievementManager().getAllAchievements().get(0).id);
            assertEquals(null, h.plugin().getAchievementManager().getAchievement("extra45"));
            assertTrue(h.log.stream().anyMatch(l -> l.contains("83 досягнень")));
        }
    }

    @Test
    void progressIsSavedEveryFiveMinutesAndReadBackAtTheNextStart() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            Player steve = h.join("Steve");
            h.run("vatramc event Steve boss_kill 2");
            // 5999 ticks leave progress.yml empty, and the 6000th tick (five minutes at 20 ticks a
            // second) saves it.
            h.ticks(5999);
            assertEquals(0, h.yaml("progress.yml").getKeys(false).size());
            h.ticks(1);
            assertEquals(2, h.yaml("progress.yml").getInt(steve.getUniqueId() + ".boss_slayer.progress", 0));

            // After the restart the saved 2 plus 1 more reaches the amount.
            h.restart();
            steve = h.join("Steve");
            assertFalse(h.done(steve, "boss_slayer"));
            h.run("vatramc event Steve boss_kill 1");
            assertTrue(h.done(steve, "boss_slayer"), "half done stays half done");
        }
    }

    @Test
    void killsAndBrokenBlocksCountByTypeName() throws Exception {
        try (Harness h = new Harness(dir.toFile()).start()) {
            Player steve = h.join("Steve");
            // COW and STONE match neither trigger.
            h.run("kill Steve COW");
            h.run("break Steve STONE");
            assertFalse(h.done(steve, "monster_hunter"));
            assertFalse(h.done(steve, "diamonds"));
            h.run("kill Steve SKELETON");
            h.run("break Steve DIAMOND_ORE");
            assertTrue(h.done(steve, "monster_hunter"), "\"zombie, skeleton\" matches SKELETON");
            assertTrue(h.done(steve, "diamonds"));
        }
    }
}
