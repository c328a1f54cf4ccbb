/*
 * Stand-in for Bukkit's TabCompleter: null asks the server for online player names instead.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
