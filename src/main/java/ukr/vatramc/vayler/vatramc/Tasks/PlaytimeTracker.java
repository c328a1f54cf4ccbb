/*
 * Measures whole minutes played by registered players and reports them in one POST to the playtime
 * endpoint, together with the list of online names. It also counts night-time runs toward an
 * achievement progress trigger. run first snapshots online non-NPC players on the main thread,
 * then passes the snapshot to an async task that computes the minutes, sends the batch and updates
 * the night counters. Only players added through addVerifiedPlayer have a sync baseline and are
 * reported. onDisable does a final flush on the calling thread with a shorter timeout and clears
 * both maps.
 */
package ukr.vatramc.vayler.vatramc.Tasks;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ukr.vatramc.vayler.vatramc.VatraMC;

public class PlaytimeTracker implements Runnable {

    private final VatraMC plugin;
    /**
     * Millisecond baseline per player. It is advanced only by whole minutes, so leftover seconds
     * carry over into the next run.
     */
    private final Map<UUID, Long> lastSyncMap = new ConcurrentHashMap<>();
    /**
     * Consecutive night runs per player. Both maps are concurrent because they are written from
     * async tasks and cleared from other threads.
     */
    private final Map<UUID, Integer> nightMinutesMap = new ConcurrentHashMap<>();

    public PlaytimeTracker(VatraMC plugin) {
        this.plugin = plugin;
    }

    public void addVerifiedPlayer(Player player) {
        if (player != null) {
            lastSyncMap.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    public void removePlayer(Player player) {
        if (player != null) {
            lastSyncMap.remove(player.getUniqueId());
            nightMinutesMap.remove(player.getUniqueId());
        }
    }

    public void onDisable() {
        List<PlayerSnapshot> onlineSnapshots = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p != null && p.isOnline() && !p.hasMetadata("NPC")) {
                onlineSnapshots.add(new PlayerSnapshot(p.getUniqueId(), p.getName()));
            }
        }
        // Called directly rather than scheduled. isShutdown true means no main-thread tasks are
        // queued and the HTTP timeout is 2000 ms instead of 5000.
        processBatch(onlineSnapshots, true);
        lastSyncMap.clear();
        nightMinutesMap.clear();
    }

    @Override
    public void run() {
        // Player objects are read only on the main thread; just the snapshots cross into the async
        // task.
        Bukkit.getScheduler().runTask(plugin, () -> {
            List<PlayerSnapshot> onlineSnapshots = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p != null && p.isOnline() && !p.hasMetadata("NPC")) {
                    onlineSnapshots.add(new PlayerSnapshot(p.getUniqueId(), p.getName()));
                }
            }

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                processBatch(onlineSnapshots, false);
                checkNightOwlProgress(onlineSnapshots);
            });
        });
    }

    private void checkNightOwlProgress(List<PlayerSnapshot> onlineSnapshots) {
        try {
            ZonedDateTime kyivTime = ZonedDateTime.now(ZoneId.of("Europe/Kyiv"));
            int hour = kyivTime.getHour();

            // Night covers hours 0 through 4 in Kyiv time, from midnight up to but not including
            // 05:00.
            boolean isNightTime = hour >= 0 && hour < 5;

            for (PlayerSnapshot snapshot : onlineSnapshots) {
                UUID uuid = snapshot.uuid;
                if (isNightTime) {
                    // Each night run adds one, and any daytime run removes the count, so only an
                    // unbroken streak builds up. For example, the 60th consecutive night run gives
                    // 60 % 60 == 0 and one "night_playtime_hours" progress; the 120th gives
                    // another.
                    int currentMins = nightMinutesMap.getOrDefault(uuid, 0) + 1;
                    nightMinutesMap.put(uuid, currentMins);

                    if (currentMins % 60 == 0) {
                        if (plugin.isEnabled()) {
                            // Progress is added on the main thread, and only if the plugin is
                            // still enabled and the player is still online.
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                Player p = Bukkit.getPlayer(uuid);
                                if (p != null && p.isOnline()) {
                                    plugin.getProgressManager().addProgress(p, "CUSTOM_EVENT", "night_playtime_hours", 1);
                                }
                            });
                        }
                    }
                } else {
                    nightMinutesMap.remove(uuid);
                }
            }
        } catch (Exception ignored) {}
    }

    private void processBatch(List<PlayerSnapshot> onlineSnapshots, boolean isShutdown) {
        long now = System.currentTimeMillis();
        JsonArray playersArray = new JsonArray();

        for (PlayerSnapshot snapshot : onlineSnapshots) {
            UUID uuid = snapshot.uuid;
            Long lastSync = lastSyncMap.get(uuid);
            // Players with no baseline, meaning never registered or already removed, are left out
            // of the batch.
            if (lastSync == null) continue;

            long diff = now - lastSync;
            // Integer division keeps whole minutes. A diff of 150000 ms gives 2 minutes with a
            // remainder of 30000, so the baseline becomes now - 30000 and that half minute counts
            // next time.
            int addedMinutes = (int) (diff / 60000L);

            if (addedMinutes >= 1) {
                JsonObject pObj = new JsonObject();
                pObj.addProperty("playerName", snapshot.name);
                // The value reported to the server is capped at 15; for example, 40 minutes since
                // the last sync is sent as 15.
                pObj.addProperty("addedMinutes", Math.min(addedMinutes, 15));
                playersArray.add(pObj);

                long remainder = diff % 60000L;
                lastSyncMap.put(uuid, now - remainder);

                if (!isShutdown && plugin.isEnabled()) {
                    Bukkit.getScheduler().runTask(plugin, () -> plugin.updatePlayerPlaytime(uuid, addedMinutes));
                }
            }
        }

        boolean broadcastOnline = plugin.getConfig().getBoolean("broadcastOnlinePlayers", true);
        JsonArray onlineNicks = new JsonArray();

        if (broadcastOnline) {
            Set<String> uniqueNicks = new LinkedHashSet<>();
            for (PlayerSnapshot s : onlineSnapshots) uniqueNicks.add(s.name);
            for (String nick : uniqueNicks) onlineNicks.add(nick);
        }

        // A request is made only when some player gained a minute or there are online names to
        // broadcast. With broadcasting off and no gains, nothing is sent.
        if (playersArray.size() > 0 || (broadcastOnline && onlineNicks.size() > 0)) {
            sendBatchToServer(playersArray, onlineNicks, broadcastOnline, isShutdown ? 2000 : 5000);
        }
    }

    private void sendBatchToServer(JsonArray playersArray, JsonArray onlineList, boolean broadcastOnline, int timeout) {
        try {
            URL url = new URL(VatraMC.API_URL + "/api/plugin/playtime");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);

            JsonObject root = new JsonObject();
            root.addProperty("pluginToken", plugin.pluginToken);
            root.add("players", playersArray);
            root.add("onlineList", onlineList);
            root.addProperty("broadcastOnline", broadcastOnline);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code makes HttpURLConnection actually send the request and wait
            // for the reply; the status itself is not used.
            conn.getResponseCode();
        } catch (Exception ignored) {}
    }

    /**
     * Holds the id and name captured on the main thread, so async code never touches a Player.
     */
    private static class PlayerSnapshot {
        final UUID uuid;
        final String name;

        PlayerSnapshot(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }
}
