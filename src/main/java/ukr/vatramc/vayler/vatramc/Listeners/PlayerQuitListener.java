/*
 * On quit, removes the player from the PlaytimeTracker at once on the main thread. It then sends
 * the player's name and the plugin's token as a JSON POST to the quit endpoint under
 * VatraMC.API_URL, using an asynchronous task so the server thread never waits on the network.
 * Every error in that request is swallowed, so quitting never fails because of the remote call.
 */
package ukr.vatramc.vayler.vatramc.Listeners;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import ukr.vatramc.vayler.vatramc.Tasks.PlaytimeTracker;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class PlayerQuitListener implements Listener {
    private final VatraMC plugin;
    private final PlaytimeTracker tracker;

    public PlayerQuitListener(VatraMC plugin, PlaytimeTracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // 1. Забираємо гравця з трекера одразу
        tracker.removePlayer(player);

        // 2. Відправляємо запит у фоновому потоці
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The path is appended directly to API_URL.
                URL url = new URL(VatraMC.API_URL + "/api/plugin/quit");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The connect phase and the wait for the reply are each bounded, at 3000 ms.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setDoOutput(true);

                JsonObject jsonPayload = new JsonObject();
                // Built with Gson's JsonObject, so quotes or other special characters in the
                // values are escaped in the body.
                jsonPayload.addProperty("pluginToken", plugin.pluginToken);
                jsonPayload.addProperty("playerName", player.getName());

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(jsonPayload.toString().getBytes(StandardCharsets.UTF_8));
                }

                // Reading the response code completes the exchange and waits for the reply. The
                // status and body are not inspected.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {
                // Ми ігноруємо помилки повністю. Якщо сайт недоступний,
                // просто не шлемо цей апдейт.
            }
        });
    }
}
