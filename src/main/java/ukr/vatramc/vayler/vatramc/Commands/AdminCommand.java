/*
 * Handles the admin command by checking the first argument (case-insensitive) and the argument
 * count, then handing the work to the plugin's achievement manager, progress manager, config or
 * the achievement API. It also supplies tab completions for the same sub-commands. Branches are
 * tested in order, and each needs an exact argument count except "event", which accepts three or
 * more. Every branch returns true, so the server never prints its own usage text, and unmatched
 * input falls through to a help listing. Both reload and connect set plugin.pluginToken before
 * calling loadAchievements.
 */
package ukr.vatramc.vayler.vatramc.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

import ukr.vatramc.vayler.vatramc.Files.AchievementManager;
import ukr.vatramc.vayler.vatramc.Utils.AchievementAPI;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class AdminCommand implements CommandExecutor, TabCompleter {

    private final VatraMC plugin;
    private final AchievementAPI achievementAPI;

    public AdminCommand(VatraMC plugin, AchievementAPI achievementAPI) {
        this.plugin = plugin;
        this.achievementAPI = achievementAPI;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are checked for the permission, so the console and other non-player senders
        // always get through.
        if(sender instanceof Player && !sender.hasPermission("vatramc.admin")) {
            sender.sendMessage("§c[VatraMC] У вас немає прав для цієї команди.");
            return true;
        }

        // The manager returns false when nothing is pending, which is reported as an informational
        // message rather than an error.
        if(args.length == 1 && args[0].equalsIgnoreCase("confirm-delete")) {
            boolean success = plugin.getAchievementManager().confirmDeletion();
            if(success) {
                sender.sendMessage("§6[VatraMC] §a✔ Видалення досягнень підтверджено на сайті!");
            } else {
                sender.sendMessage("§6[VatraMC] §7Немає досягнень, що очікують підтвердження.");
            }
            return true;
        }

        // Same pattern as confirm-delete: a false result means there was nothing to cancel.
        if(args.length == 1 && args[0].equalsIgnoreCase("cancel-delete")) {
            boolean success = plugin.getAchievementManager().cancelDeletion();
            if(success) {
                sender.sendMessage("§6[VatraMC] §e✖ Видалення скасовано.");
            } else {
                sender.sendMessage("§6[VatraMC] §7Немає досягнень для скасування.");
            }
            return true;
        }

        if(args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            plugin.reloadConfig();
            // The in-memory token is refreshed from the reloaded config and falls back to
            // "NO_TOKEN" when the key is absent, so an edited config takes effect without a
            // restart.
            plugin.pluginToken = plugin.getConfig().getString("pluginToken", "NO_TOKEN");
            plugin.getAchievementManager().loadAchievements();
            sender.sendMessage("§6[VatraMC] §aКонфігурацію, токен та досягнення перезавантажено!");
            return true;
        }

        // The id is passed exactly as typed, without checking it exists, and the count reported is
        // whatever the manager returns, including zero.
        if (args.length == 2 && args[0].equalsIgnoreCase("restore")) {
            String achId = args[1];
            int restored = plugin.getAchievementManager().restoreProgressForAchievement(achId);
            sender.sendMessage("§6[VatraMC] §aВідновлено досягнення '" + achId + "' для " + restored + " гравців на сайті!");
            return true;
        }

        // The starting message is sent before restoreAllAchievementsProgress runs on this thread,
        // so the sender sees it before any wait for the total.
        if (args.length == 1 && args[0].equalsIgnoreCase("restore-all")) {
            sender.sendMessage("§6[VatraMC] §eПочаток відновлення всіх досягнень на сайт...");
            int total = plugin.getAchievementManager().restoreAllAchievementsProgress();
            sender.sendMessage("§6[VatraMC] §aУспішно надіслано " + total + " записів досягнень на сайт!");
            return true;
        }

        // revoke and removeach are aliases. Bukkit.getPlayer only finds online players, so an
        // offline player's progress can't be reset from here.
        if(args.length == 3 && (args[0].equalsIgnoreCase("revoke") || args[0].equalsIgnoreCase("removeach"))) {
            Player target = Bukkit.getPlayer(args[1]);
            String achId = args[2];
            if (target != null) {
                plugin.getProgressManager().resetProgress(target, achId);
                sender.sendMessage("§6[VatraMC] §aДосягнення '" + achId + "' успішно знято у гравця " + target.getName() + "!");
            } else {
                sender.sendMessage("§cГравця " + args[1] + " не знайдено онлайн.");
            }
            return true;
        }

        // Extra arguments beyond the fourth are ignored, and progress is recorded under the fixed
        // "CUSTOM_EVENT" type with the event name as the key.
        if(args.length >= 3 && args[0].equalsIgnoreCase("event")) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§c[VatraMC] Гравця " + args[1] + " не знайдено онлайн.");
                return true;
            }
            String eventName = args[2];
            // The amount defaults to 1, and a non-numeric fourth argument is silently ignored; for
            // example, "event Steve boss abc" adds 1.
            int amount = 1;
            if (args.length >= 4) {
                try { amount = Integer.parseInt(args[3]); } catch (Exception ignored) {}
            }
            plugin.getProgressManager().addProgress(target, "CUSTOM_EVENT", eventName, amount);
            sender.sendMessage("§6[VatraMC] §aДодано +" + amount + " до події '" + eventName + "' для гравця " + target.getName());
            return true;
        }

        if(args.length == 3 && args[0].equalsIgnoreCase("give")) {
            Player target = Bukkit.getPlayer(args[1]);
            if(target == null) {
                sender.sendMessage("§cГравця " + args[1] + " не знайдено онлайн.");
                return true;
            }
            // The id is checked against the loaded achievements first, so an unknown id is
            // reported and nothing is granted.
            AchievementManager.Achievement ach = plugin.getAchievementManager().getAchievement(args[2]);
            if(ach == null) {
                sender.sendMessage("§cДосягнення з ID '" + args[2] + "' не знайдено у config.yml!");
                return true;
            }
            achievementAPI.grantAchievement(target, ach);
            sender.sendMessage("§a[VatraMC] Досягнення '" + ach.name + "' надіслано гравцю " + target.getName());
            return true;
        }

        if(args.length == 2 && args[0].equalsIgnoreCase("connect")) {
            // The token is trimmed, written to config and saved, and then stored in memory, so
            // both copies match before loadAchievements runs.
            String newToken = args[1].trim();
            plugin.getConfig().set("pluginToken", newToken);
            plugin.saveConfig();
            plugin.pluginToken = newToken;
            sender.sendMessage("§6[VatraMC] §a✔ Токен успішно встановлено та збережено в config.yml!");
            sender.sendMessage("§6[VatraMC] §7Перезавантаження екосистеми...");
            plugin.getAchievementManager().loadAchievements();
            sender.sendMessage("§6[VatraMC] §aЕкосистему Ватри активовано! 🔥");
            return true;
        }

        // This is reached by any unmatched input, including a known sub-command with the wrong
        // count, such as give with only two arguments.
        sender.sendMessage("§6[VatraMC] §eДоступні команди:");
        sender.sendMessage("§f/vatramc connect <токен> §7— підключити сервер до кабінету на platform.example");
        sender.sendMessage("§f/vatramc reload §7— перезавантажити конфігурацію");
        sender.sendMessage("§f/vatramc give <гравець> <id> §7— видати досягнення з config.yml");
        sender.sendMessage("§f/vatramc revoke <гравець> <id> §7— зняти досягнення у гравця");
        sender.sendMessage("§f/vatramc restore-all §7— синхронізувати всі ачівки на сайт");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Unlike onCommand, this checks the permission for every sender, console included.
        if(!sender.hasPermission("vatramc.admin")) return Collections.emptyList();
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // For the first argument, only sub-commands starting with the typed prefix are
            // offered, sorted alphabetically.
            List<String> subCommands = Arrays.asList("connect", "reload", "event", "give", "revoke", "restore", "restore-all", "confirm-delete", "cancel-delete");
            StringUtil.copyPartialMatches(args[0], subCommands, completions);
            Collections.sort(completions);
            return completions;
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("event") || sub.equals("give") || sub.equals("revoke")) {
                // Returning null lets Bukkit fall back to suggesting online player names for the
                // player argument.
                return null;
            } else if (sub.equals("restore")) {
                List<String> ids = new ArrayList<>();
                for (AchievementManager.Achievement a : plugin.getAchievementManager().getAllAchievements()) {
                    ids.add(a.id);
                }
                StringUtil.copyPartialMatches(args[1], ids, completions);
                Collections.sort(completions);
                return completions;
            }
        }

        // Achievement ids are offered in third position for give and revoke; event's third
        // argument (the event name) gets no suggestions.
        if (args.length == 3) {
            String sub = args[0].toLowerCase();
            if (sub.equals("give") || sub.equals("revoke")) {
                List<String> ids = new ArrayList<>();
                for (AchievementManager.Achievement a : plugin.getAchievementManager().getAllAchievements()) {
                    ids.add(a.id);
                }
                StringUtil.copyPartialMatches(args[2], ids, completions);
                Collections.sort(completions);
                return completions;
            }
        }

        // Any other position returns an empty list, which shows no suggestions.
        return completions;
    }
}
