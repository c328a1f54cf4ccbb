/*
 * Stand-in for Bukkit's PlayerQuitEvent: a player is leaving (console line: quit <name>).
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
