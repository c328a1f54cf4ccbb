/*
 * Connects to a Vault economy when the hook is built and, if a provider is available, awards
 * "BALANCE" achievements whose threshold the player's current balance has reached. The constructor
 * runs init once. If Vault is absent or no Economy service is registered, the hook stays disabled
 * and checkPlayerBalance returns at once. Achievement definitions come from the plugin's
 * achievement manager and completion state from its progress manager. Each award records
 * completion and then grants through the achievement API.
 */
package ukr.vatramc.vayler.vatramc.Hooks;

import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

import ukr.vatramc.vayler.vatramc.Files.AchievementManager;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class VaultHook {

    private final VatraMC plugin;
    private Economy economy = null;
    /**
     * Set to true only in init, once a non-null provider has been obtained, and never reset
     * afterwards.
     */
    private boolean enabled = false;

    public VaultHook(VatraMC plugin) {
        this.plugin = plugin;
        init();
    }

    private void init() {
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            plugin.getLogger().info("[VatraMC] Vault не знайдено (економічні досягнення вимкнено).");
            return;
        }

        // Bukkit returns null here when Vault is loaded but no economy plugin has registered an
        // Economy service.
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            plugin.getLogger().warning("[VatraMC] Vault присутній, але плагін економіки не зареєстрував Economy!");
            return;
        }

        economy = rsp.getProvider();
        if (economy != null) {
            enabled = true;
            plugin.getLogger().info("[VatraMC] Vault успішно підключено (" + economy.getName() + ")! Економічні досягнення активні 💰");
        }
    }

    public boolean isEnabled() {
        return enabled && economy != null;
    }

    /**
     * Перевіряє баланс гравця та видає нагороди, якщо ліміт досягнуто.
     *
     * @param player Гравець, чий баланс потрібно перевірити
     */
    public void checkPlayerBalance(Player player) {
        // A disabled hook, a null player or an offline player gets no check at all.
        if (!isEnabled() || player == null || !player.isOnline()) return;

        List<AchievementManager.Achievement> balanceAchs = plugin.getAchievementManager().getAchievementsByType("BALANCE");
        if (balanceAchs.isEmpty()) return;

        // Оптимізація: якщо всі економічні досягнення вже отримані, виходимо
        boolean hasPending = false;
        // Looks for at least one achievement the player has not completed before calling the
        // economy, so once every balance achievement is done the balance is never queried.
        for (AchievementManager.Achievement ach : balanceAchs) {
            if (!plugin.getProgressManager().isCompleted(player, ach.id)) {
                hasPending = true;
                break;
            }
        }
        if (!hasPending) return;

        double balance = economy.getBalance(player);

        for (AchievementManager.Achievement ach : balanceAchs) {
            double targetAmount = ach.requiredAmount;
            
            // Якщо в конфігу тригер за змінними вказаний як число, використовуємо його
            if (ach.triggerVariable != null && !ach.triggerVariable.trim().isEmpty()) {
                try {
                    // A non-blank triggerVariable that parses as a number overrides
                    // requiredAmount. For example, requiredAmount 1000 with triggerVariable " 5000
                    // " gives a target of 5000, while "abc" fails to parse and the target stays
                    // 1000.
                    targetAmount = Double.parseDouble(ach.triggerVariable.trim());
                } catch (Exception ignored) {}
            }

            // The threshold is inclusive, so a balance of 5000.0 meets a target of 5000.
            // Completion is checked again for each achievement because the earlier scan only
            // looked for any pending one.
            if (balance >= targetAmount) {
                if (!plugin.getProgressManager().isCompleted(player, ach.id)) {
                    plugin.getProgressManager().setCompleted(player, ach.id);
                    plugin.getAchievementAPI().grantAchievement(player, ach);
                }
            }
        }
    }
}
