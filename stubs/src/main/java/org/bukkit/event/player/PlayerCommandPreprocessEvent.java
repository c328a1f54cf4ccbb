/*
 * Stand-in for Bukkit's PlayerCommandPreprocessEvent: fired with the whole line, slash included,
 * before a player's command runs (console line: as <name> /<command>).
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }
}
