/*
 * Lets an in-game player either toggle site notifications or link their account with a code from
 * the site. Linking posts a JSON body with the plugin token, player name and code to the platform
 * API on an async task. It then switches back to the main server thread to act on the HTTP status,
 * and on 200 it marks the player verified and registers them with the playtime tracker. Messages
 * to the player and changes to plugin state happen only inside the main-thread tasks.
 */
package ukr.vatramc.vayler.vatramc.Commands;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ukr.vatramc.vayler.vatramc.VatraMC;

public class VerifyCommand implements CommandExecutor {

    private final VatraMC plugin;

    public VerifyCommand(VatraMC plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The code is tied to a player name, so the console and other senders are turned away.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cЦю команду може використовувати лише гравець у грі!");
            return true;
        }

        Player player = (Player) sender;

        // Обробка на /verify notify або /verify notifications
        if (args.length == 1 && (args[0].equalsIgnoreCase("notify") || args[0].equalsIgnoreCase("notifications"))) {
            boolean current = plugin.isNotificationsEnabled(player.getUniqueId());
            // The stored state is flipped; for example, enabled becomes disabled, and the message
            // matches the new state.
            boolean targetState = !current;
            plugin.setNotificationsEnabled(player.getUniqueId(), targetState);

            if (targetState) {
                player.sendMessage("§6[VatraMC] §a✔ Сповіщення з сайту увімкнено!");
            } else {
                player.sendMessage("§6[VatraMC] §c✖ Сповіщення з сайту вимкнено! (Увімкнути: /verify notify)");
            }
            return true;
        }

        // Any other argument count, zero included, shows usage. "notify" is handled above, so it
        // is never sent as a code.
        if (args.length != 1) {
            sender.sendMessage("§6[VatraMC] §cВикористання: /verify <код_з_сайту>");
            sender.sendMessage("§7Керування сповіщеннями: §f/verify notify");
            return true;
        }

        // The code is upper-cased, so "ab12" and "AB12" are sent the same way.
        String code = args[0].trim().toUpperCase();
        // The name is captured here on the main thread so the async task only uses this copy.
        String playerName = player.getName();

        player.sendMessage("§6[VatraMC] §eПеревірка коду прив'язки на платформі...");

        // Асинхронний POST запит до API для підтвердження
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URL url = new URL(VatraMC.API_URL + "/api/plugin/verify");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Five-second connect and read timeouts limit how long the async worker can be
                // held by the request.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);

                JsonObject jsonPayload = new JsonObject();
                // The token is read when the request is built, so a token set later with connect
                // applies to later requests.
                jsonPayload.addProperty("pluginToken", plugin.pluginToken);
                jsonPayload.addProperty("playerName", playerName);
                jsonPayload.addProperty("code", code);

                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonPayload.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // This waits for the response; connection failures and timeouts throw into the
                // catch block below.
                int responseCode = conn.getResponseCode();
                conn.disconnect();

                // Повернення в основний потік сервера (Bukkit Main Thread)
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Only 200 counts as success; 400 and 404 mean a bad code, and any other
                    // status gets a generic server error.
                    if (responseCode == 200) {
                        plugin.markPlayerVerified(player.getUniqueId());
                        // The tracker may be null, and verification still succeeds without it.
                        if (plugin.getPlaytimeTracker() != null) {
                            plugin.getPlaytimeTracker().addVerifiedPlayer(player);
                        }
                        player.sendMessage("§6[VatraMC] §a🔥 Успіх! Твій акаунт прив'язано до сервера!");
                    } else if (responseCode == 400 || responseCode == 404) {
                        player.sendMessage("§6[VatraMC] §cПомилка: Код недійсний, протермінований або вже використаний.");
                    } else {
                        player.sendMessage("§6[VatraMC] §cПомилка сервера. Спробуй пізніше.");
                    }
                });

            } catch (Exception e) {
                // The failure message is also sent from a main-thread task, like the success path.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage("§6[VatraMC] §cНе вдалося з'єднатися з платформою VatraMC.");
                });
            }
        });

        return true;
    }
}
