/*
 * Runs the plugin's main class. It links in-game players to accounts on the web portal at API_URL
 * and tracks their playtime and login streak, granting achievements when set thresholds are
 * reached. onEnable builds the managers in dependency order, registers commands and listeners
 * (some only when their companion plugin is enabled), and schedules the repeating tasks.
 * checkPlayerOnline asks the portal whether a player is registered. If so, it marks them verified,
 * seeds the in-memory playtime map and evaluates streak and playtime achievements. If not, the
 * player is sent a sign-up reminder. The verified set and playtime map are shared between async
 * tasks and the main thread, which is why both are concurrent collections.
 */
package ukr.vatramc.vayler.vatramc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ukr.vatramc.vayler.vatramc.Commands.AdminCommand;
import ukr.vatramc.vayler.vatramc.Commands.VerifyCommand;
import ukr.vatramc.vayler.vatramc.Commands.VnotifyCommand;
import ukr.vatramc.vayler.vatramc.Files.AchievementManager;
import ukr.vatramc.vayler.vatramc.Hooks.VaultHook;
import ukr.vatramc.vayler.vatramc.Listeners.BountyListener;
import ukr.vatramc.vayler.vatramc.Listeners.BreweryListener;
import ukr.vatramc.vayler.vatramc.Listeners.CustomTriggersListener;
import ukr.vatramc.vayler.vatramc.Listeners.MarriageListener;
import ukr.vatramc.vayler.vatramc.Listeners.PlayerJoinListener;
import ukr.vatramc.vayler.vatramc.Listeners.PlayerQuitListener;
import ukr.vatramc.vayler.vatramc.Listeners.TownyTriggersListener;
import ukr.vatramc.vayler.vatramc.Tasks.NotificationPoller;
import ukr.vatramc.vayler.vatramc.Tasks.PendingQueue;
import ukr.vatramc.vayler.vatramc.Tasks.PlaytimeTracker;
import ukr.vatramc.vayler.vatramc.Tasks.ProgressManager;
import ukr.vatramc.vayler.vatramc.Utils.AchievementAPI;

public final class VatraMC extends JavaPlugin {

    /**
     * Base address used both for the join request and for the clickable sign-up link in the
     * reminder.
     */
    public static String API_URL = "https://game-portal.example";
    /**
     * Read by reloadPluginConfiguration and sent in every join request. It falls back to
     * "NO_TOKEN" when the config key is absent.
     */
    public String pluginToken;

    private PlaytimeTracker playtimeTracker;
    private AchievementManager achievementManager;
    private AchievementAPI achievementAPI;
    private PendingQueue pendingQueue;
    private ProgressManager progressManager;
    private VaultHook vaultHook;

    private File notifyFile;
    private FileConfiguration notifyConfig;

    /**
     * Total minutes per player. It is seeded from the portal's reported playtime on join and then
     * incremented through updatePlayerPlaytime. Written from async threads, hence the
     * ConcurrentHashMap.
     */
    private final Map<UUID, Integer> onlinePlaytimeMinutes = new ConcurrentHashMap<>();
    /**
     * Holds players the portal reported as registered. Entries are only added by
     * markPlayerVerified and are cleared only in onDisable. The reminder task skips everyone in
     * this set.
     */
    private final Set<UUID> verifiedPlayers = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The token must be loaded before any join request below, because checkPlayerOnline sends
        // pluginToken in its payload.
        reloadPluginConfiguration();

        notifyFile = new File(getDataFolder(), "notifications_settings.yml");
        if (!notifyFile.exists()) {
            // A failed create is ignored. loadConfiguration still yields an empty configuration,
            // so every notification lookup falls back to its default of true.
            try { notifyFile.createNewFile(); } catch (IOException ignored) {}
        }
        notifyConfig = YamlConfiguration.loadConfiguration(notifyFile);

        // Construction order matters: achievementAPI needs pendingQueue, and progressManager needs
        // both achievementManager and achievementAPI.
        achievementManager = new AchievementManager(this);
        pendingQueue = new PendingQueue(this);
        achievementAPI = new AchievementAPI(this, pendingQueue);
        progressManager = new ProgressManager(this, achievementManager, achievementAPI);
        playtimeTracker = new PlaytimeTracker(this);

        // vaultHook stays null when Vault is absent. Every later use checks for null first.
        if (getServer().getPluginManager().isPluginEnabled("Vault")) {
            vaultHook = new VaultHook(this);
        }

        getCommand("verify").setExecutor(new VerifyCommand(this));
        AdminCommand adminCommand = new AdminCommand(this, achievementAPI);
        getCommand("vatramc").setExecutor(adminCommand);
        getCommand("vatramc").setTabCompleter(adminCommand);
        // vnotify is null-checked so the plugin still enables when that command is not declared.
        if (getCommand("vnotify") != null) getCommand("vnotify").setExecutor(new VnotifyCommand(this));

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(this, playtimeTracker), this);
        getServer().getPluginManager().registerEvents(new CustomTriggersListener(this, progressManager), this);

        // Each integration listener is registered only when its plugin is enabled, so those
        // listeners are never loaded without it.
        if (getServer().getPluginManager().isPluginEnabled("Towny")) {
            getServer().getPluginManager().registerEvents(new TownyTriggersListener(this, progressManager), this);
        }
        if (getServer().getPluginManager().isPluginEnabled("MarriageMaster")) {
            getServer().getPluginManager().registerEvents(new MarriageListener(this, progressManager), this);
        }
        if (getServer().getPluginManager().isPluginEnabled("BetterBounty")) {
            getServer().getPluginManager().registerEvents(new BountyListener(this, progressManager), this);
        }

        if (getServer().getPluginManager().isPluginEnabled("Brewery") || getServer().getPluginManager().isPluginEnabled("BreweryX")) {
            getServer().getPluginManager().registerEvents(new BreweryListener(this, progressManager), this);
            getLogger().info("[VatraMC] Модуль Brewery активовано!");
        }

        // Covers players already online when the plugin enables, such as after a reload. They are
        // checked silently, so they get state sync and achievements but no welcome block.
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                checkPlayerOnline(onlinePlayer, true); 
            }
        }

        // 1200 ticks is 60 seconds at 20 ticks per second, so the tracker runs once a minute off
        // the main thread. The pending queue runs every 2 minutes, and the poller starts after 5
        // seconds and repeats every 30 seconds.
        getServer().getScheduler().runTaskTimerAsynchronously(this, playtimeTracker, 1200, 1200);
        getServer().getScheduler().runTaskTimerAsynchronously(this, pendingQueue, 2400, 2400);
        getServer().getScheduler().runTaskTimerAsynchronously(this, new NotificationPoller(this), 100, 600);

        startUnverifiedReminderTask();

        if (vaultHook != null && vaultHook.isEnabled()) {
            // Unlike the tasks above, this one uses runTaskTimer and so runs on the main thread.
            // It starts after 15 seconds and repeats every 60 seconds.
            getServer().getScheduler().runTaskTimer(this, () -> {
                for (Player p : Bukkit.getOnlinePlayers()) vaultHook.checkPlayerBalance(p);
            }, 300L, 1200L); 
        }

        getLogger().info("VatraMC увімкнено! Екосистема активна 🔥");
    }

    public void reloadPluginConfiguration() {
        reloadConfig();
        // A blank token is caught by the trim check below as well as the missing-key default.
        pluginToken = getConfig().getString("pluginToken", "NO_TOKEN");
        API_URL = getConfig().getString("apiUrl", API_URL);

        // Only logs the error. Enabling continues, and requests are still sent with whatever token
        // was read.
        if (pluginToken.equals("NO_TOKEN") || pluginToken.trim().isEmpty()) {
            getLogger().severe("===============================================================");
            getLogger().severe("[VatraMC] ПОМИЛКА: Вкажіть pluginToken у config.yml!");
            getLogger().severe("===============================================================");
        }
    }

    private void startUnverifiedReminderTask() {
        boolean enabled = getConfig().getBoolean("unverifiedReminder.enabled", true);
        if (!enabled) return;

        int intervalMins = getConfig().getInt("unverifiedReminder.intervalMinutes", 10);
        // Minutes are converted to ticks, with at least one minute. The default 10 gives 10*60*20
        // = 12000 ticks. A configured 0 or negative value becomes 1200 ticks.
        long ticks = Math.max(1, intervalMins) * 60L * 20L;

        // Runs on the main thread and only reads verifiedPlayers, so a player verified by an async
        // join check stops getting reminders from the next run on.
        getServer().getScheduler().runTaskTimer(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!verifiedPlayers.contains(player.getUniqueId())) {
                    sendUnverifiedReminder(player);
                }
            }
        }, ticks, ticks);
    }

    public void sendUnverifiedReminder(Player player) {
        // Also guards the delayed call from checkPlayerOnline, since the player may have left
        // during the 100-tick delay.
        if (player == null || !player.isOnline()) return;

        try {
            String soundName = getConfig().getString("unverifiedReminder.sound", "ENTITY_PLAYER_LEVELUP");
            // Безпечне отримання звуку. Якщо його немає у версії сервера - не видасть помилку
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 0.8f, 1.2f);
        } catch (Exception ignored) {}

        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD + "\u256d\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256e");
        player.sendMessage(ChatColor.GOLD + "│ " + ChatColor.YELLOW + "🔥 " + ChatColor.BOLD + "Ти ще не зареєстрований на VatraMC!");
        player.sendMessage(ChatColor.GOLD + "│ " + ChatColor.GRAY + "Зберігай стрік, збирай унікальні досягнення");
        player.sendMessage(ChatColor.GOLD + "│ " + ChatColor.GRAY + "та підтримай улюблений сервер!");
        player.sendMessage(ChatColor.GOLD + "│ ");

        // Sent as a chat component through player.spigot(), so hovering shows the address and
        // clicking opens API_URL in the client's browser.
        TextComponent link = new TextComponent(ChatColor.GOLD + "│ " + ChatColor.GREEN + "▶ [Клацніть тут, щоб створити акаунт]");
        link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.YELLOW + "Перейти на " + API_URL).create()));
        link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, API_URL));
        player.spigot().sendMessage(link);

        player.sendMessage(ChatColor.GOLD + "│ " + ChatColor.AQUA + "Потім введіть у грі: " + ChatColor.WHITE + "/verify <код_з_сайту>");
        player.sendMessage(ChatColor.GOLD + "\u2570\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256f");
        player.sendMessage("");
    }

    public void markPlayerVerified(UUID uuid) {
        verifiedPlayers.add(uuid);
    }

    public boolean isNotificationsEnabled(UUID uuid) {
        // Settings are keyed by the UUID string. Players never toggled have no key and count as
        // enabled.
        return notifyConfig.getBoolean(uuid.toString(), true);
    }

    public void setNotificationsEnabled(UUID uuid, boolean enabled) {
        notifyConfig.set(uuid.toString(), enabled);
        // Saves the whole file on every toggle. A failed save is ignored, so the in-memory value
        // holds until restart while the file may still hold the old one.
        try { notifyConfig.save(notifyFile); } catch (IOException ignored) {}
    }

    public void updatePlayerPlaytime(UUID uuid, int minutesToAdd) {
        // compute adds atomically per key, and the total is checked inside the same update. For
        // example, 119 stored plus 1 gives 120, which is checked as 2 hours. A player with no
        // entry starts from 0.
        onlinePlaytimeMinutes.compute(uuid, (k, current) -> {
            int total = (current == null ? 0 : current) + minutesToAdd;
            // Achievements are checked only for online players. The total is stored either way.
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                checkPlaytimeAchievements(p, total);
            }
            return total;
        });
    }

    public synchronized void checkPlaytimeAchievements(Player player, int totalMinutes) {
        // Integer division truncates, so 299 minutes counts as 4 hours and 300 as 5.
        int hoursPlayed = totalMinutes / 60;
        for (AchievementManager.Achievement ach : achievementManager.getAchievementsByType("PLAYTIME")) {
            // The target comes from triggerVariable when it parses as an integer. Otherwise it
            // falls back to requiredAmount, and if that is also 0 or less the achievement can
            // never be granted here.
            int targetHours = 0;
            try {
                if (ach.triggerVariable != null && !ach.triggerVariable.trim().isEmpty()) {
                    targetHours = Integer.parseInt(ach.triggerVariable.trim());
                }
            } catch (Exception ignored) {}

            if (targetHours <= 0) targetHours = ach.requiredAmount;

            if (targetHours > 0 && hoursPlayed >= targetHours) {
                // The isCompleted check keeps an achievement from being granted again when later
                // checks still meet the threshold. setCompleted runs before the grant, and the
                // method is synchronized, so the async join check and the playtime update on the
                // main thread can't both pass the check for one player.
                if (!progressManager.isCompleted(player, ach.id)) {
                    progressManager.setCompleted(player, ach.id);
                    achievementAPI.grantAchievement(player, ach);
                }
            }
        }
    }

    // Перевіряє на сайті, чи гравець прив'язав акаунт, і синхронізує час гри та стрік
    public void checkPlayerOnline(Player player, boolean isSilent) {
        // The HTTP call runs off the main thread. Any exception, timeout or non-200 response ends
        // the check, leaving the player unverified in memory without scheduling a reminder from
        // here; an exception is logged.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                URL url = new URL(API_URL + "/api/plugin/join");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);

                JsonObject jsonPayload = new JsonObject();
                // The request body is only the token and the player's name. The portal's answer
                // identifies the account by that name.
                jsonPayload.addProperty("pluginToken", pluginToken);
                jsonPayload.addProperty("playerName", player.getName());

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(jsonPayload.toString().getBytes(StandardCharsets.UTF_8));
                }

                if (conn.getResponseCode() == 200) {
                    JsonObject response;
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        response = new JsonParser().parse(reader).getAsJsonObject();
                    }

                    // A missing or false "registered" field takes the else branch and schedules a
                    // reminder. Only an explicit true counts as verified.
                    if (response.has("registered") && response.get("registered").getAsBoolean()) {
                        markPlayerVerified(player.getUniqueId());

                        // playtimeMinutes is read without a has check. If it is absent, get
                        // returns null, the resulting exception is caught by the outer catch, and
                        // the rest is skipped after the player was already marked verified.
                        int playtimeMinutes = response.get("playtimeMinutes").getAsInt();
                        int hoursPlayed = playtimeMinutes / 60;
                        int streak = response.has("streak") ? response.get("streak").getAsInt() : 0;
                        boolean isAutoLinked = response.has("isAutoLinked") && response.get("isAutoLinked").getAsBoolean();

                        // Replaces any local count with the portal's total, so minutes added
                        // locally before this reply are overwritten.
                        onlinePlaytimeMinutes.put(player.getUniqueId(), playtimeMinutes);
                        if (playtimeTracker != null) {
                            playtimeTracker.addVerifiedPlayer(player);
                        }

                        if (!isSilent) {
                            String message = response.get("message").getAsString();
                            // Chat, sound and Vault calls are moved back onto the main thread. The
                            // player may have quit during the request, hence the online check.
                            Bukkit.getScheduler().runTask(VatraMC.this, () -> {
                                if (!player.isOnline()) return;

                                if (isAutoLinked) {
                                    try {
                                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);
                                    } catch (Exception ignored) {} // Безпечне програвання звуку
                                }

                                player.sendMessage(ChatColor.GOLD + "========== VatraMC ==========");
                                player.sendMessage(ChatColor.YELLOW + message);
                                player.sendMessage(ChatColor.GRAY + "Награно на сервері: " + ChatColor.WHITE + hoursPlayed + " год.");
                                player.sendMessage(ChatColor.GOLD + "=============================");

                                if (vaultHook != null && vaultHook.isEnabled()) {
                                    vaultHook.checkPlayerBalance(player);
                                }
                            });
                        }

                        // Same target rule as the playtime check. For example, triggerVariable "7"
                        // with a reported streak of 7 grants the achievement, and with 6 it does
                        // not. A missing streak field counts as 0, so nothing is granted.
                        for (AchievementManager.Achievement ach : achievementManager.getAchievementsByType("STREAK")) {
                            int targetStreak = 0;
                            try {
                                if (ach.triggerVariable != null && !ach.triggerVariable.trim().isEmpty()) {
                                    targetStreak = Integer.parseInt(ach.triggerVariable.trim());
                                }
                            } catch (Exception ignored) {}

                            if (targetStreak <= 0) targetStreak = ach.requiredAmount;

                            if (targetStreak > 0 && streak >= targetStreak) {
                                if (!progressManager.isCompleted(player, ach.id)) {
                                    progressManager.setCompleted(player, ach.id);
                                    achievementAPI.grantAchievement(player, ach);
                                }
                            }
                        }

                        // Runs on the async thread with the portal total, so a player can earn
                        // playtime achievements on join without waiting for the tracker.
                        checkPlaytimeAchievements(player, playtimeMinutes);

                    } else {
                        // 100 ticks is about 5 seconds after the response. The reminder itself
                        // runs on the main thread.
                        Bukkit.getScheduler().runTaskLater(VatraMC.this, () -> sendUnverifiedReminder(player), 100L);
                    }
                }
            } catch (Exception e) {
                getLogger().warning("[VatraMC] Не вдалося перевірити гравця " + player.getName() + " на сайті: " + e);
            }
        });
    }

    @Override
    public void onDisable() {
        // Progress is saved before the tracker shuts down and before the in-memory maps are
        // cleared, so nothing is dropped first.
        if (progressManager != null) progressManager.saveAll();
        if (playtimeTracker != null) playtimeTracker.onDisable();

        onlinePlaytimeMinutes.clear();
        verifiedPlayers.clear();
        getLogger().info("VatraMC вимкнено!");
    }

    public PlaytimeTracker getPlaytimeTracker() { return playtimeTracker; }
    public AchievementManager getAchievementManager() { return achievementManager; }
    public AchievementAPI getAchievementAPI() { return achievementAPI; }
    public ProgressManager getProgressManager() { return progressManager; }
    public VaultHook getVaultHook() { return vaultHook; }
}
