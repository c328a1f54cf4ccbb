/*
 * Detects when online players become married or divorced under the MarriageMaster plugin and
 * reports each change to ProgressManager as a custom event. Status is polled, not hooked: a check
 * runs for all online players at construction, for each player one second after joining, and for
 * everyone shortly after any marry command from a player or the console. checkPlayerMarriageStatus
 * compares the status from isPlayerMarried with the last one stored per UUID in marriageCache, so
 * progress is added only on a change or when a player is first seen already married.
 * isPlayerMarried asks PlaceholderAPI first and falls back to reflection on the MarriageMaster
 * plugin object.
 */
package ukr.vatramc.vayler.vatramc.Listeners;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;

import ukr.vatramc.vayler.vatramc.Tasks.ProgressManager;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class MarriageListener implements Listener {

    private final VatraMC plugin;
    private final ProgressManager progressManager;
    /**
     * Resolved once in the constructor and never refreshed; while it is null, isPlayerMarried can
     * only get an answer through PlaceholderAPI.
     */
    private final Plugin marriageMasterPlugin;

    /**
     * Last known married status per player UUID; a missing entry means the player has not been
     * checked yet. Entries are never removed here, so a player who rejoins keeps the old value,
     * and a change made while offline is reported at the next check. It is kept in marriages.yml,
     * so a restart or reload doesn't see married players for the first time again.
     */
    private final Map<UUID, Boolean> marriageCache = new ConcurrentHashMap<>();
    private final File cacheFile;
    private final FileConfiguration cacheConfig;

    public MarriageListener(VatraMC plugin, ProgressManager progressManager) {
        this.plugin = plugin;
        this.progressManager = progressManager;
        this.marriageMasterPlugin = Bukkit.getPluginManager().getPlugin("MarriageMaster");
        this.cacheFile = new File(plugin.getDataFolder(), "marriages.yml");
        this.cacheConfig = YamlConfiguration.loadConfiguration(cacheFile);
        for (String uuid : cacheConfig.getKeys(false)) {
            marriageCache.put(UUID.fromString(uuid), cacheConfig.getBoolean(uuid, false));
        }

        // The first sweep runs only when MarriageMaster is enabled. Every player already online
        // who is married and not yet in the cache adds one player_marriage progress right away.
        if (marriageMasterPlugin != null && marriageMasterPlugin.isEnabled()) {
            plugin.getLogger().info("[VatraMC] MarriageMaster API успішно підключено (через стан гравців)!");
            for (Player p : Bukkit.getOnlinePlayers()) {
                checkPlayerMarriageStatus(p);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Waits 20 ticks, about one second, and then checks isOnline again because the player may
        // have left during the delay.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (event.getPlayer().isOnline()) {
                checkPlayerMarriageStatus(event.getPlayer());
            }
        }, 20L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Lowercased so that "/MARRY" also matches. Any command text that starts with either
        // prefix, arguments included, triggers a sweep of all online players.
        String msg = event.getMessage().toLowerCase();
        if (msg.startsWith("/marry") || msg.startsWith("/marriagemaster:marry")) {
            scheduleGlobalMarriageCheck();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        String cmd = event.getCommand().toLowerCase();
        // Console commands arrive without the leading slash, so the prefixes here have none.
        if (cmd.startsWith("marry") || cmd.startsWith("marriagemaster:marry")) {
            scheduleGlobalMarriageCheck();
        }
    }

    public void scheduleGlobalMarriageCheck() {
        // The command text does not say whose status changed, so every online player is rechecked.
        // A MONITOR handler runs before the command executes, so the 10-tick delay makes the check
        // run after the command has taken effect.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                checkPlayerMarriageStatus(p);
            }
        }, 10L); // Швидкий запит через 10 тіків (0.5 сек)
    }

    public void checkPlayerMarriageStatus(Player player) {
        // Skips null or offline players, so a player who leaves before a delayed check is never
        // looked up.
        if (player == null || !player.isOnline()) return;

        boolean isMarriedNow = isPlayerMarried(player);
        Boolean wasMarried = marriageCache.get(player.getUniqueId());

        // Гравця ще немає в кеші
        if (wasMarried == null) {
            // First sighting: the status is stored, and a player who is already married counts
            // once as a marriage.
            marriageCache.put(player.getUniqueId(), isMarriedNow);
            saveStatus(player);
            if (isMarriedNow) {
                progressManager.addProgress(player, "CUSTOM_EVENT", "player_marriage", 1);
            }
            return;
        }

        // Перевіряємо ТІЛЬКИ ЗМІНУ:
        if (!wasMarried && isMarriedNow) {
            // Був false -> став true. Значить ЩОЙНО одружився!
            marriageCache.put(player.getUniqueId(), true);
            saveStatus(player);
            // Example: the cache holds false and the lookup now gives true, so the cache becomes
            // true and player_marriage is added; the next check gives true against true and does
            // nothing.
            progressManager.addProgress(player, "CUSTOM_EVENT", "player_marriage", 1);

        } else if (wasMarried && !isMarriedNow) {
            // Був true -> став false. Значить ЩОЙНО розлучився!
            marriageCache.put(player.getUniqueId(), false);
            saveStatus(player);
            // The cache holds true and the lookup now gives false, so a divorce is counted once
            // and the cache becomes false, which stops it from being counted again.
            progressManager.addProgress(player, "CUSTOM_EVENT", "player_divorce", 1);
        }

        // Якщо стан не змінився (був true і залишився true, або був false і залишився false),
        // ми НІЧОГО НЕ РОБИМО! Навіть не чіпаємо мапу.
    }

    private void saveStatus(Player player) {
        cacheConfig.set(player.getUniqueId().toString(), marriageCache.get(player.getUniqueId()));
        try { cacheConfig.save(cacheFile); } catch (IOException ignored) {}
    }

    /**
     * Returns the first definite answer found; any lookup that fails or yields nothing usable ends
     * in false.
     */
    public boolean isPlayerMarried(Player player) {
        // 1. Через PlaceholderAPI
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try {
                // A result other than "true" or "false", such as the placeholder text returned
                // unchanged, falls through to the reflection path below.
                String result = PlaceholderAPI.setPlaceholders(player, "%marriagemaster_IsMarried%");
                if ("true".equalsIgnoreCase(result)) return true;
                if ("false".equalsIgnoreCase(result)) return false;
            } catch (Throwable ignored) {
            }
        }

        // 2. Через API (рефлексія)
        if (marriageMasterPlugin == null) return false;
        try {
            Method getPlayerData = null;
            // Takes the first public method, inherited ones included, whose name equals
            // getPlayerData ignoring case and that has exactly one parameter.
            for (Method m : marriageMasterPlugin.getClass().getMethods()) {
                if (m.getName().equalsIgnoreCase("getPlayerData") && m.getParameterCount() == 1) {
                    getPlayerData = m;
                    break;
                }
            }

            Object playerData = null;
            if (getPlayerData != null) {
                Class<?> paramType = getPlayerData.getParameterTypes()[0];
                // Player is tried first, so a parameter declared as Player, any of its supertypes,
                // or Object receives the Player; a UUID is passed only when that fails. If neither
                // fits, playerData stays null.
                if (paramType.isAssignableFrom(Player.class)) {
                    playerData = getPlayerData.invoke(marriageMasterPlugin, player);
                } else if (paramType.isAssignableFrom(UUID.class)) {
                    playerData = getPlayerData.invoke(marriageMasterPlugin, player.getUniqueId());
                }
            }

            if (playerData == null) {
                try {
                    // Second route through the plugin's getDatabase object; here UUID is tried
                    // before Player. Any failure is swallowed so the method still reaches its
                    // final false.
                    Method getDb = marriageMasterPlugin.getClass().getMethod("getDatabase");
                    Object db = getDb.invoke(marriageMasterPlugin);
                    if (db != null) {
                        for (Method m : db.getClass().getMethods()) {
                            if (m.getName().equalsIgnoreCase("getPlayerData") && m.getParameterCount() == 1) {
                                Class<?> pType = m.getParameterTypes()[0];
                                if (pType.isAssignableFrom(UUID.class))
                                    playerData = m.invoke(db, player.getUniqueId());
                                else if (pType.isAssignableFrom(Player.class))
                                    playerData = m.invoke(db, player);
                                // The loop stops at the first method whose name matches, even when
                                // neither argument type fits it.
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            if (playerData != null) {
                try {
                    // isMarried is preferred. If it is missing or returns something other than a
                    // Boolean, the code falls back to getPartner, and any non-null partner counts
                    // as married.
                    Method isMarriedMethod = playerData.getClass().getMethod("isMarried");
                    Object res = isMarriedMethod.invoke(playerData);
                    if (res instanceof Boolean) return (Boolean) res;
                } catch (Throwable ignored) {
                }
                try {
                    Method getPartner = playerData.getClass().getMethod("getPartner");
                    return getPartner.invoke(playerData) != null;
                } catch (Throwable ignored) {
                }
            }

        } catch (Throwable e) {
            // Logged at FINE level, so the message stays hidden under the default INFO logging
            // threshold.
            plugin.getLogger().fine("[VatraMC] Помилка рефлексії MarriageMaster: " + e.getMessage());
        }
        return false;
    }
}
