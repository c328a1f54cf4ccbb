/*
 * Keeps a persistent list of player and achievement pairs in pending.yml under the key "queue",
 * each stored as "name:achId". addToQueue and removeFromQueue edit that list under one lock and
 * save the file immediately. run copies the list under the lock and then, without holding it,
 * resends each entry through the achievement API or drops entries whose achievement id is unknown.
 * Achievements that config.yml doesn't hold, such as custom grants, keep their details under
 * "custom".
 */
package ukr.vatramc.vayler.vatramc.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import ukr.vatramc.vayler.vatramc.Files.AchievementManager;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class PendingQueue implements Runnable {
    private final VatraMC plugin;
    private final File file;
    /**
     * Guards config and the file. save takes it again while it is already held, which works
     * because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    private FileConfiguration config;

    public PendingQueue(VatraMC plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "pending.yml");
        if (!file.exists()) {
            try { file.createNewFile(); } catch (IOException ignored) {}
        }
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public void addToQueue(String playerName, String achId) {
        synchronized (lock) {
            List<String> list = config.getStringList("queue");
            String entry = playerName + ":" + achId;
            // Duplicate entries are ignored, so queueing the same pair twice writes the file once.
            if (!list.contains(entry)) {
                list.add(entry);
                config.set("queue", list);
                save();
            }
        }
    }

    /**
     * An achievement that config.yml doesn't hold, such as a custom grant, keeps its name, icon and
     * description under "custom.<name>.<achId>", so that run can send it again.
     */
    public void addToQueue(String playerName, AchievementManager.Achievement ach) {
        boolean custom = plugin.getAchievementManager().getAchievement(ach.id) == null;
        String path = "custom." + playerName + "." + ach.id;
        synchronized (lock) {
            if (custom) {
                config.set(path + ".name", ach.name);
                config.set(path + ".icon", ach.icon);
                config.set(path + ".description", ach.description);
            }
            addToQueue(playerName, ach.id);
        }
    }

    public void removeFromQueue(String playerName, String achId) {
        synchronized (lock) {
            List<String> list = config.getStringList("queue");
            String entry = playerName + ":" + achId;
            if (list.remove(entry)) {
                config.set("queue", list);
                config.set("custom." + playerName + "." + achId, null);
                save();
            }
        }
    }

    @Override
    public void run() {
        List<String> listCopy;
        synchronized (lock) {
            List<String> current = config.getStringList("queue");
            if (current.isEmpty()) return;
            // The copy lets the loop call removeFromQueue, which rewrites the stored list, and
            // lets API calls run without holding the lock.
            listCopy = new ArrayList<>(current);
        }

        for (String entry : listCopy) {
            // An entry whose name or id contains a colon splits into more than two parts; it is
            // skipped and stays in the file.
            String[] split = entry.split(":");
            if (split.length != 2) continue;

            String playerName = split[0];
            String achId = split[1];
            AchievementManager.Achievement ach = plugin.getAchievementManager().getAchievement(achId);
            String custom = "custom." + playerName + "." + achId;
            synchronized (lock) {
                if (ach == null && config.contains(custom)) {
                    ach = new AchievementManager.Achievement(achId, config.getString(custom + ".name", achId), config.getString(custom + ".icon", "DIAMOND"), config.getString(custom + ".description", ""), "NONE", "", 1);
                }
            }

            if (ach != null) {
                plugin.getAchievementAPI().sendToAPI(playerName, ach, true);
            } else {
                // Entries for achievement ids that no longer exist and have no kept details are
                // removed, so they are not retried on every run.
                removeFromQueue(playerName, achId);
            }
        }
    }

    private void save() {
        synchronized (lock) {
            try { config.save(file); } catch (IOException ignored) {}
        }
    }
}
