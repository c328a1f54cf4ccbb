/*
 * Loads up to 60 achievement definitions from config.yml, indexes them by trigger type, and tracks
 * the last accepted set of IDs in known_achievements.yml. When a reload finds IDs that have
 * disappeared, their details are copied to archived_achievements.yml and their names are held as
 * pending deletions. The known-state file is rewritten only after confirmDeletion, which also
 * sends those names to the website; cancelDeletion just drops them. Every load posts the current
 * list to the website's sync endpoint on an async task, and the restore methods replay completions
 * from progress.yml to the achievement API with staggered delays.
 */
package ukr.vatramc.vayler.vatramc.Files;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import ukr.vatramc.vayler.vatramc.VatraMC;

public class AchievementManager {

    /**
     * Extra config keys beyond this count are skipped, not rejected.
     */
    public static final int MAX_ACHIEVEMENTS = 60;

    private final VatraMC plugin;
    private final List<Achievement> achievements = new ArrayList<>();
    /**
     * Maps an upper-cased trigger type to its achievements; it is rebuilt together with the main
     * list on every load.
     */
    private final Map<String, List<Achievement>> achievementsByTypeCache = new HashMap<>();

    private final File knownFile;
    /**
     * Holds the IDs, names, icons and descriptions last accepted; each load compares it with
     * config.yml to detect removals.
     */
    private FileConfiguration knownConfig;

    private final File archiveFile;
    /**
     * Keeps details of removed achievements by ID, so restoreProgressForAchievement can still
     * describe one after it has left the config.
     */
    private FileConfiguration archiveConfig;

    /**
     * Holds the names, not the IDs, of removed achievements waiting for confirmDeletion; these
     * names are what the website receives.
     */
    private final List<String> pendingDeletions = new ArrayList<>();

    public AchievementManager(VatraMC plugin) {
        this.plugin = plugin;

        this.knownFile = new File(plugin.getDataFolder(), "known_achievements.yml");
        // Creating the empty file first means loadConfiguration reads an empty config; creation
        // errors are ignored.
        if (!knownFile.exists()) {
            try { knownFile.createNewFile(); } catch (IOException ignored) {}
        }
        this.knownConfig = YamlConfiguration.loadConfiguration(knownFile);

        this.archiveFile = new File(plugin.getDataFolder(), "archived_achievements.yml");
        if (!archiveFile.exists()) {
            try { archiveFile.createNewFile(); } catch (IOException ignored) {}
        }
        this.archiveConfig = YamlConfiguration.loadConfiguration(archiveFile);

        // Called last because it reads both knownConfig and archiveConfig.
        loadAchievements();
    }

    public synchronized void loadAchievements() {
        achievements.clear();
        achievementsByTypeCache.clear();
        // Rereads config.yml from disk so that edits are picked up on every call.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        ConfigurationSection section = config.getConfigurationSection("achievements");
        // Without the section, the lists stay empty and neither the known state nor the website is
        // touched.
        if (section == null) {
            plugin.getLogger().warning("[VatraMC] Секцію 'achievements' у config.yml не знайдено!");
            return;
        }

        Set<String> keys = section.getKeys(false);
        if (keys.size() > MAX_ACHIEVEMENTS) {
            plugin.getLogger().severe("===============================================================");
            plugin.getLogger().severe("[VatraMC] УВАГА! У config.yml знайдено " + keys.size() + " досягнень!");
            plugin.getLogger().severe("[VatraMC] Максимальний ліміт: " + MAX_ACHIEVEMENTS + ". Завантажуються перші " + MAX_ACHIEVEMENTS + "!");
            plugin.getLogger().severe("===============================================================");
        }

        Map<String, String> currentLoadedMap = new HashMap<>();
        int count = 0;

        for (String key : keys) {
            // Keys come in section order, so with 65 entries the first 60 load and the last 5 are
            // dropped.
            if (count >= MAX_ACHIEVEMENTS) break;
            String name = section.getString(key + ".name", "Невідомо");
            String icon = section.getString(key + ".icon", "DIAMOND");
            String desc = section.getString(key + ".description", "");

            // Upper-cased so that getAchievementsByType, which also upper-cases, matches in any
            // case; a missing type becomes NONE.
            String trigType = section.getString(key + ".trigger.type", "NONE").toUpperCase();
            // "variable" wins over "value"; if neither is set the string is empty, and amount
            // defaults to 1.
            String trigVal = section.getString(key + ".trigger.variable", section.getString(key + ".trigger.value", ""));
            int reqAmount = section.getInt(key + ".trigger.amount", 1);

            Achievement ach = new Achievement(key, name, icon, desc, trigType, trigVal, reqAmount);
            achievements.add(ach);

            achievementsByTypeCache.computeIfAbsent(trigType, k -> new ArrayList<>()).add(ach);
            currentLoadedMap.put(key, name);
            count++;
        }

        plugin.getLogger().info("[VatraMC] Завантажено " + achievements.size() + " досягнень з config.yml");

        // On the first run this list is empty, so removals can't be detected and the current set
        // is saved straight away.
        List<String> previouslySavedKeys = knownConfig.getStringList("registered_ids");

        if (!previouslySavedKeys.isEmpty()) {
            List<String> removedIds = new ArrayList<>();
            for (String savedKey : previouslySavedKeys) {
                // Example: known holds a, b, c and the config now has a, c, so b goes into
                // removedIds.
                if (!currentLoadedMap.containsKey(savedKey)) {
                    removedIds.add(savedKey);
                }
            }

            // Cleared first so that repeated reloads don't stack duplicate names, and so that an
            // achievement put back into config.yml is no longer held for deletion.
            pendingDeletions.clear();
            if (!removedIds.isEmpty()) {
                for (String rId : removedIds) {
                    // Falls back to the ID when no name was stored, so the pending entry is never
                    // null.
                    String oldName = knownConfig.getString("names." + rId, rId);
                    String oldIcon = knownConfig.getString("icons." + rId, "DIAMOND");
                    String oldDesc = knownConfig.getString("descriptions." + rId, "");

                    archiveConfig.set(rId + ".name", oldName);
                    archiveConfig.set(rId + ".icon", oldIcon);
                    archiveConfig.set(rId + ".description", oldDesc);
                    // Stored as epoch milliseconds.
                    archiveConfig.set(rId + ".archived_at", System.currentTimeMillis());

                    pendingDeletions.add(oldName);
                }
                try { archiveConfig.save(archiveFile); } catch (IOException ignored) {}

                // Send changes to API websites but keep old data untouched locally until confirmed
                syncWithWebsite(Collections.emptyList());
                // Returning skips saveKnownState, so removed IDs stay in registered_ids and are
                // reported again on every reload until confirmed.
                return;
            }
        }


        // With no removals, the known state is made to match the current config, including any new
        // IDs.
        saveKnownState(currentLoadedMap);

        // Запускаємо асинхронну задачу відправки найновішого конфігу на сайти
        syncWithWebsite(Collections.emptyList());
    }

    public synchronized boolean confirmDeletion() {
        // Returns false when there was nothing to confirm.
        if (pendingDeletions.isEmpty()) return false;

        List<String> toDelete = new ArrayList<>(pendingDeletions);
        pendingDeletions.clear();

        // Built from the list of the last load, so the saved state equals the current config.
        Map<String, String> currentMap = new HashMap<>();
        for (Achievement a : achievements) {
            currentMap.put(a.id, a.name);
        }
        saveKnownState(currentMap);

        // This is the only path that sends deletedAchievements; the copy is needed because
        // pendingDeletions was already cleared.
        syncWithWebsite(toDelete);
        return true;
    }

    public synchronized boolean cancelDeletion() {
        // Only the names are dropped; the archive entries stay, and registered_ids still lists the
        // removed IDs, so the next reload detects them again.
        if (pendingDeletions.isEmpty()) return false;
        pendingDeletions.clear();
        return true;
    }

    public boolean hasPendingDeletions() {
        return !pendingDeletions.isEmpty();
    }

    /**
     * Looks up the live achievement first, then the archive, and returns 0 for an ID found in
     * neither. For each player in progress.yml whose entry is marked completed and who has a known
     * name, it schedules a sendToAPI call on the main thread and returns how many were scheduled.
     */
    public int restoreProgressForAchievement(String achId) {
        Achievement ach = getAchievement(achId);
        if (ach == null) {
            if (!archiveConfig.contains(achId)) return 0;
            String name = archiveConfig.getString(achId + ".name", achId);
            String icon = archiveConfig.getString(achId + ".icon", "DIAMOND");
            String desc = archiveConfig.getString(achId + ".description", "");
            // Archived entries keep only display data, so the rebuilt achievement gets a NONE
            // trigger.
            ach = new Achievement(achId, name, icon, desc, "NONE", "", 1);
        }

        File progressFile = new File(plugin.getDataFolder(), "progress.yml");
        if (!progressFile.exists()) return 0;
        FileConfiguration progConfig = YamlConfiguration.loadConfiguration(progressFile);

        int restored = 0;
        long delay = 1L;
        // The lambda needs an effectively final copy because ach may be reassigned above.
        Achievement targetAch = ach;

        for (String uuidStr : progConfig.getKeys(false)) {
            // Top-level keys in progress.yml are player UUID strings, with achievement IDs beneath
            // them.
            boolean completed = progConfig.getBoolean(uuidStr + "." + ach.id + ".completed", false);
            if (completed) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                    String name = offlinePlayer.getName();
                    // Players with no stored name are skipped and not counted.
                    if (name == null || name.isEmpty()) continue;

                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        plugin.getAchievementAPI().sendToAPI(name, targetAch, false);
                    }, delay);
                    // Delays run 1, 3, 5 ticks and so on, so three players are sent at ticks 1, 3
                    // and 5.
                    delay += 2L; // Throttling requests
                    restored++;
                } catch (Exception ignored) {}
            }
        }
        return restored;
    }

    public int restoreAllAchievementsProgress() {
        int total = 0;
        // Covers live achievements only. Each call restarts its delays at 1 tick, so sends for
        // different achievements can fall on the same ticks.
        for (Achievement ach : achievements) {
            total += restoreProgressForAchievement(ach.id);
        }
        return total;
    }

    /**
     * Overwrites registered_ids with the map's keys. Name, icon and description entries of IDs no
     * longer present are left in place, and icons and descriptions are written only for IDs found
     * in the current list.
     */
    private void saveKnownState(Map<String, String> currentMap) {
        knownConfig.set("registered_ids", new ArrayList<>(currentMap.keySet()));
        for (Map.Entry<String, String> entry : currentMap.entrySet()) {
            knownConfig.set("names." + entry.getKey(), entry.getValue());

            Achievement ach = getAchievement(entry.getKey());
            if (ach != null) {
                knownConfig.set("icons." + entry.getKey(), ach.icon);
                knownConfig.set("descriptions." + entry.getKey(), ach.description);
            }
        }
        try { knownConfig.save(knownFile); } catch (IOException ignored) {}
    }

    /**
     * Runs off the main thread and POSTs JSON with pluginToken, the achievements array and, if any
     * were given, deletedAchievements, using 5-second connect and read timeouts. The list is read
     * when the task runs, not when it is scheduled. Only a 200 reply is logged; other codes and
     * exceptions are ignored.
     */
    public void syncWithWebsite(List<String> deletedNames) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URL url = new URL(VatraMC.API_URL + "/api/plugin/sync");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);

                JsonObject root = new JsonObject();
                root.addProperty("pluginToken", plugin.pluginToken);

                JsonArray array = new JsonArray();
                // A copy taken under the manager's lock, so a reload on the main thread can't
                // clear the list while it is read.
                for (Achievement a : getAllAchievements()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("name", a.name);
                    item.addProperty("description", a.description);
                    item.addProperty("icon", a.icon);
                    array.add(item);
                }
                root.add("achievements", array);

                if (deletedNames != null && !deletedNames.isEmpty()) {
                    JsonArray delArray = new JsonArray();
                    for (String d : deletedNames) {
                        delArray.add(d);
                    }
                    root.add("deletedAchievements", delArray);
                }

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(root.toString().getBytes(StandardCharsets.UTF_8));
                }

                // getResponseCode completes the exchange and waits for the reply within the read
                // timeout.
                int code = conn.getResponseCode();
                if (code == 200) {
                    plugin.getLogger().info("[VatraMC] Досягнення успішно синхронізовано з сайтом!");
                }
                conn.disconnect();

            } catch (Exception ignored) {}
        });
    }

    /**
     * Returns a copy, so callers can't change the internal list.
     */
    public synchronized List<Achievement> getAllAchievements() { return new ArrayList<>(achievements); }
    /**
     * A case-insensitive linear scan where the first match wins; returns null when nothing
     * matches.
     */
    public synchronized Achievement getAchievement(String id) {
        for (Achievement a : achievements) {
            if (a.id.equalsIgnoreCase(id)) return a;
        }
        return null;
    }
    public List<Achievement> getAchievementsByType(String type) {
        List<Achievement> list = achievementsByTypeCache.get(type.toUpperCase());
        // Unknown types get an immutable empty list, while cached lists are returned directly.
        return list != null ? list : Collections.emptyList();
    }

    /**
     * Immutable definition built from config.yml or, for restores, from the archive.
     */
    public static class Achievement {
        public final String id;
        public final String name;
        public final String icon;
        public final String description;
        public final String triggerType;
        public final String triggerVariable;
        public final String triggerValue;
        public final int requiredAmount;

        public Achievement(String id, String name, String icon, String desc, String tType, String tVar, int reqAmount) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.description = desc;
            this.triggerType = tType;
            this.triggerVariable = tVar;
            // triggerValue always holds the same string as triggerVariable.
            this.triggerValue = tVar;
            this.requiredAmount = reqAmount;
        }
    }
}
