/*
 * Reports achievement grants to a remote web API as a JSON POST made on an async scheduler thread,
 * then acts on the HTTP status code. A 200 marks the achievement completed for an online player
 * through the progress manager. If the response body says it was newly unlocked, the player is
 * also messaged back on the main thread. A 400, 401 or 404 drops a queued entry. Any other status
 * or exception puts a fresh grant into the PendingQueue, to be resent later with isFromQueue set.
 * A custom grant, which config.yml doesn't hold, is not marked completed.
 */
package ukr.vatramc.vayler.vatramc.Utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ukr.vatramc.vayler.vatramc.Files.AchievementManager;
import ukr.vatramc.vayler.vatramc.Tasks.PendingQueue;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class AchievementAPI {
    private final VatraMC plugin;
    private final PendingQueue pendingQueue;

    public AchievementAPI(VatraMC plugin, PendingQueue pendingQueue) {
        this.plugin = plugin;
        this.pendingQueue = pendingQueue;
    }

    public void grantAchievement(Player player, AchievementManager.Achievement ach) {
        sendToAPI(player.getName(), ach, false);
    }

    /**
     * isFromQueue controls queue bookkeeping: a queued retry is removed on success or rejection
     * but never re-added, so a failing retry does not duplicate its entry; a fresh grant is queued
     * only when it fails.
     */
    public void sendToAPI(String playerName, AchievementManager.Achievement ach, boolean isFromQueue) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URL url = new URL(VatraMC.API_URL + "/api/plugin/achievement");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Both timeouts are 5000 ms, so an unreachable or hung server ends in an
                // exception, which queues the grant instead of tying up the worker thread.
                conn.setConnectTimeout(5000); // Таймаут 5 секунд
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);

                JsonObject jsonPayload = new JsonObject();
                jsonPayload.addProperty("pluginToken", plugin.pluginToken);
                jsonPayload.addProperty("playerName", playerName);
                jsonPayload.addProperty("achievementName", ach.name);
                jsonPayload.addProperty("description", ach.description);
                jsonPayload.addProperty("icon", ach.icon);

                byte[] input = jsonPayload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(input, 0, input.length);
                }

                // Reading the code sends the written body and waits for the reply; failures before
                // or during this fall through to the catch block.
                int code = conn.getResponseCode();
                if (code == 200) {
                    if (isFromQueue) pendingQueue.removeFromQueue(playerName, ach.id);

                    // The player is looked up by exact name only after the reply, so a player who
                    // went offline meanwhile gets no local completion even though the API accepted
                    // it. Only achievements of config.yml are marked; a custom grant has no entry.
                    Player p = Bukkit.getPlayerExact(playerName);
                    if (p != null && plugin.getAchievementManager().getAchievement(ach.id) != null) plugin.getProgressManager().setCompleted(p, ach.id);

                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        JsonObject response = new JsonParser().parse(reader).getAsJsonObject();
                        if (response.has("unlocked") && response.get("unlocked").getAsBoolean()) {
                            // Chat messages are scheduled back onto the main thread, and online
                            // status is checked again there because the player may leave before
                            // the task runs.
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                if (p != null && p.isOnline()) {
                                    p.sendMessage("§6[VatraMC] §e🏆 Ви отримали досягнення: §f" + ach.name);
                                    p.sendMessage("§7" + ach.description);
                                }
                            });
                        }
                    }
                } else if (code == 404 || code == 400 || code == 401) {
                    // Гравець не прив'язаний або невірний токен - видаляємо з черги
                    if (isFromQueue) pendingQueue.removeFromQueue(playerName, ach.id);
                    plugin.getLogger().warning("[VatraMC] Не вдалося зарахувати досягнення для " + playerName + ": гравець не прив'язаний на сайті (/verify) або невірний токен!");
                } else {
                    // Інша помилка сервера - повторимо пізніше
                    if (!isFromQueue) pendingQueue.addToQueue(playerName, ach);
                }
                conn.disconnect();
            } catch (Exception e) {
                // Відсутній інтернет або таймаут
                if (!isFromQueue) pendingQueue.addToQueue(playerName, ach);
            }
        });
    }

    public void grantCustomAchievement(Player player, String name, String icon, String description) {
        // Arbitrary name, icon and description are wrapped in a throwaway Achievement with an id
        // of its own, so they take the same send path; on failure the queue keeps its details
        // under that id.
        AchievementManager.Achievement temp = new AchievementManager.Achievement("custom_" + UUID.randomUUID(), name, icon, description, "NONE", "", 1);
        sendToAPI(player.getName(), temp, false);
    }
}
