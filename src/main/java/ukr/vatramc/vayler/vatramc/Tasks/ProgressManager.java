/*
 * Tracks each player's counters toward achievements and whether each achievement is complete. Both
 * are kept in memory maps keyed "uuid.achId" and mirrored into progress.yml. The constructor loads
 * the file into the maps and schedules a repeating main-thread save. Mutators change only the maps
 * and set a dirty flag, and flushToDisk writes every cached key back. addProgress receives trigger
 * events, matches them against achievements of that type and hands newly completed ones to the
 * achievement API.
 */
package ukr.vatramc.vayler.vatramc.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import ukr.vatramc.vayler.vatramc.Files.AchievementManager;
import ukr.vatramc.vayler.vatramc.Utils.AchievementAPI;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class ProgressManager {

    private final VatraMC plugin;
    private final AchievementManager achievementManager;
    private final AchievementAPI achievementAPI;
    private final File file;
    private FileConfiguration config;

    /**
     * The "." in the keys makes config.set nest them as uuid, then achId, then progress or
     * completed, which is the layout loadIntoMemory reads back.
     */
    private final Map<String, Integer> progressCache = new ConcurrentHashMap<>();
    private final Map<String, Boolean> completedCache = new ConcurrentHashMap<>();

    /**
     * Set by any mutation and cleared only after a successful save, so the timer writes only when
     * something changed.
     */
    private volatile boolean isDirty = false;
    private final Object fileLock = new Object();

    public ProgressManager(VatraMC plugin, AchievementManager achMgr, AchievementAPI api) {
        this.plugin = plugin;
        this.achievementManager = achMgr;
        this.achievementAPI = api;

        this.file = new File(plugin.getDataFolder(), "progress.yml");
        if (!file.exists()) {
            try { file.createNewFile(); } catch (IOException ignored) {}
        }
        this.config = YamlConfiguration.loadConfiguration(file);
        loadIntoMemory();

        // 6000 ticks is five minutes at the standard 20 ticks per second; the first save also
        // waits that long.
        Bukkit.getScheduler().runTaskTimer(plugin, this::saveIfDirty, 6000L, 6000L);
    }

    private void loadIntoMemory() {
        for (String uuid : config.getKeys(false)) {
            // Top-level keys that are not sections are ignored; missing progress or completed
            // values load as 0 and false.
            if (config.isConfigurationSection(uuid)) {
                for (String achId : config.getConfigurationSection(uuid).getKeys(false)) {
                    String key = uuid + "." + achId;
                    int prog = config.getInt(key + ".progress", 0);
                    boolean comp = config.getBoolean(key + ".completed", false);

                    progressCache.put(key, prog);
                    completedCache.put(key, comp);
                }
            }
        }
    }

    public void addProgress(Player player, String triggerType, String triggerVariable, int amountToAdd) {
        // Null players and zero or negative amounts change nothing.
        if (player == null || amountToAdd <= 0) return;

        List<AchievementManager.Achievement> matched = achievementManager.getAchievementsByType(triggerType);
        if (matched.isEmpty()) return;

        String uuid = player.getUniqueId().toString();

        for (AchievementManager.Achievement ach : matched) {
            String key = uuid + "." + ach.id;
            // A completed achievement gains no more progress and is never granted again until
            // resetProgress clears its flag.
            if (Boolean.TRUE.equals(completedCache.get(key))) continue;

            // An empty triggerVariable matches any event. Otherwise it tries a whole-string
            // case-insensitive match, then each comma-separated part, trimmed. For example,
            // "zombie, skeleton" with event "SKELETON" fails the first test but matches the second
            // part.
            boolean matches = ach.triggerVariable.isEmpty() || ach.triggerVariable.equalsIgnoreCase(triggerVariable);
            if (!matches && ach.triggerVariable.contains(",")) {
                for (String part : ach.triggerVariable.split(",")) {
                    if (part.trim().equalsIgnoreCase(triggerVariable)) {
                        matches = true;
                        break;
                    }
                }
            }

            if (matches) {
                int currentProg = progressCache.getOrDefault(key, 0) + amountToAdd;
                // Progress is capped at requiredAmount. With a required amount of 10, a stored 8
                // and 5 added, the total is 13, so 10 is stored, the achievement is marked
                // complete and it is granted.
                if (currentProg >= ach.requiredAmount) {
                    progressCache.put(key, ach.requiredAmount);
                    completedCache.put(key, true);
                    isDirty = true;
                    achievementAPI.grantAchievement(player, ach);
                } else {
                    progressCache.put(key, currentProg);
                    isDirty = true;
                }
            }
        }
    }

    public boolean isCompleted(Player player, String achId) {
        if (player == null) return false;
        String key = player.getUniqueId().toString() + "." + achId;
        return Boolean.TRUE.equals(completedCache.get(key));
    }

    /**
     * Only the flag changes; the stored progress count stays as it was.
     */
    public void setCompleted(Player player, String achId) {
        if (player == null) return;
        String key = player.getUniqueId().toString() + "." + achId;
        completedCache.put(key, true);
        isDirty = true;
    }

    public void resetProgress(Player player, String achId) {
        if (player == null) return;
        String key = player.getUniqueId().toString() + "." + achId;
        // Stored as false so the flush overwrites a previously saved "completed: true"
        completedCache.put(key, false);
        progressCache.put(key, 0);
        isDirty = true;
    }

    public void saveIfDirty() {
        if (!isDirty) return;
        flushToDisk();
    }

    public void saveAll() {
        flushToDisk();
    }

    private void flushToDisk() {
        synchronized (fileLock) {
            // Every cached key is written, not just changed ones. Keys present in the file but not
            // in the maps keep their loaded values.
            for (Map.Entry<String, Integer> entry : progressCache.entrySet()) {
                config.set(entry.getKey() + ".progress", entry.getValue());
            }
            for (Map.Entry<String, Boolean> entry : completedCache.entrySet()) {
                config.set(entry.getKey() + ".completed", entry.getValue());
            }
            try {
                config.save(file);
                // The flag is cleared only after a successful save; an IOException leaves it set,
                // so the next timer tick tries again.
                isDirty = false;
            } catch (IOException ignored) {}
        }
    }
}
