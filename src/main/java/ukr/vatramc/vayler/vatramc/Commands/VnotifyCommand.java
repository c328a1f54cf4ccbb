/*
 * Lets an in-game player switch their own website chat notifications. It reads the current flag
 * from the plugin by UUID, picks the new state from the first argument or by flipping the current
 * one, stores it back through the plugin, and replies with a message that matches the result.
 */
package ukr.vatramc.vayler.vatramc.Commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ukr.vatramc.vayler.vatramc.VatraMC;

public class VnotifyCommand implements CommandExecutor {

    private final VatraMC plugin;

    public VnotifyCommand(VatraMC plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders only get an error line; returning true keeps Bukkit
        // from printing the usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cЦя команда доступна лише для гравців у грі.");
            return true;
        }

        Player player = (Player) sender;
        boolean current = plugin.isNotificationsEnabled(player.getUniqueId());
        boolean targetState;

        if (args.length >= 1) {
            // Lower-casing lets "ON" or "Disable" match. Any other word, such as "yes", falls
            // through to a toggle, so a mistyped argument never fails.
            String arg = args[0].toLowerCase();
            if (arg.equals("on") || arg.equals("enable")) {
                targetState = true;
            } else if (arg.equals("off") || arg.equals("disable")) {
                targetState = false;
            } else {
                targetState = !current; // fallback to toggling
            }
        } else {
            targetState = !current; // just toggle if no args
        }

        plugin.setNotificationsEnabled(player.getUniqueId(), targetState);

        if (targetState) {
            player.sendMessage("§6[VatraMC] §a✔ Сповіщення з сайту увімкнено! §7Ви отримуватимете повідомлення про чати з craftsite.example у грі.");
        } else {
            player.sendMessage("§6[VatraMC] §c✖ Сповіщення з сайту вимкнено! §7Ви більше не бачитимете спливаючі повідомлення чату. (Щоб увімкнути: §f/vnotify on§7)");
        }

        return true;
    }
}
