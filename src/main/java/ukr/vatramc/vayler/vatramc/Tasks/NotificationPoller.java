/*
 * Polls the notifications endpoint with the plugin token and reads back a JSON list of pending
 * chat notifications. For each one it schedules a main-thread task that finds the named online
 * player and, if that player has notifications turned on, plays a sound and prints a framed chat
 * message with a clickable reply button. The HTTP work runs on whatever thread calls run; only the
 * player lookup and the message sending go through the server scheduler. Any network, parse or
 * field error ends the whole poll silently, and nothing is retried until the next call.
 */
package ukr.vatramc.vayler.vatramc.Tasks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

import ukr.vatramc.vayler.vatramc.VatraMC;

public class NotificationPoller implements Runnable {
    private final VatraMC plugin;

    public NotificationPoller(VatraMC plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(VatraMC.API_URL + "/api/plugin/notifications");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Both timeouts are 4000 ms, so a stalled server ends the poll after about four
            // seconds per phase, and the resulting exception is swallowed at the bottom of run.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setDoOutput(true);

            String payload = String.format("{\"pluginToken\":\"%s\"}", plugin.pluginToken);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload.getBytes(StandardCharsets.UTF_8));
            }

            // Only a 200 response is read; any other status ends the poll with nothing shown.
            if (conn.getResponseCode() == 200) {
                JsonObject res;
                try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    res = new JsonParser().parse(reader).getAsJsonObject();
                }

                // A missing or non-array "notifications" field is treated as having nothing to
                // deliver.
                if (res.has("notifications") && res.get("notifications").isJsonArray()) {
                    JsonArray array = res.getAsJsonArray("notifications");

                    for (JsonElement elem : array) {
                        // Each element must be an object with playerName, senderName and preview.
                        // A missing field throws and ends the loop, but entries already handed to
                        // the scheduler are still delivered.
                        JsonObject obj = elem.getAsJsonObject();
                        String playerName = obj.get("playerName").getAsString();
                        String senderName = obj.get("senderName").getAsString();
                        String preview = obj.get("preview").getAsString();

                        // The three strings are captured by the lambda, and the lookup and chat
                        // output happen later on the main server thread.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // An exact name match is tried first, then a case-insensitive scan of
                            // online players, so "steve" still reaches a player named "Steve".
                            Player target = Bukkit.getPlayerExact(playerName);
                            if (target == null) {
                                for (Player p : Bukkit.getOnlinePlayers()) {
                                    if (p.getName().equalsIgnoreCase(playerName)) {
                                        target = p;
                                        break;
                                    }
                                }
                            }

                            if (target != null && target.isOnline()) {
                                // The per-player setting is checked at delivery time, on the main
                                // thread, not when the poll ran.
                                if (plugin.isNotificationsEnabled(target.getUniqueId())) {
                                    sendNotificationMessage(target, senderName, preview);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the sound and then the message lines in order: blank, top line, header, sender, quoted
     * preview, the clickable button line, bottom line, blank. Senders and previews are inserted as
     * received.
     */
    private void sendNotificationMessage(Player player, String senderName, String preview) {
        try {
            // Plays at volume 0.9 and pitch 1.4. A failure here has its own catch, so the text is
            // still sent.
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, 1.4f);
        } catch (Exception ignored) {}

        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD + "\u256d\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256e");
        player.sendMessage(ChatColor.GOLD + "│ " + ChatColor.YELLOW + "✉ Нове повідомлення у месенджері " + ChatColor.GOLD + "VatraMC!");
        player.sendMessage(ChatColor.GOLD + "│ " + ChatColor.GRAY + "Від: " + ChatColor.WHITE + ChatColor.BOLD + senderName);
        player.sendMessage(ChatColor.GOLD + "│ " + ChatColor.GRAY + "Текст: " + ChatColor.ITALIC + "\"" + preview + "\"");

        // The button is a TextComponent so it can carry hover and click events, which plain
        // sendMessage strings cannot; that is why it goes through player.spigot().
        TextComponent button = new TextComponent(ChatColor.GOLD + "│ " + ChatColor.GREEN + "▶ [Натисніть сюди, щоб відповісти]");
        button.setHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(ChatColor.YELLOW + "Перейти до чатів на chat.example/messages").create()
        ));
        // Clicking opens API_URL plus "/messages" in the player's client.
        button.setClickEvent(new ClickEvent(
                ClickEvent.Action.OPEN_URL,
                VatraMC.API_URL + "/messages"
        ));

        player.spigot().sendMessage(button);
        player.sendMessage(ChatColor.GOLD + "\u2570\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256f");
        player.sendMessage("");
    }
}
