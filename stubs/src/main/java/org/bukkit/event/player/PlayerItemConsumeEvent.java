/*
 * Stand-in for Bukkit's PlayerItemConsumeEvent: a player ate or drank an item (console line:
 * consume <name> <MATERIAL> [lore], and the Brewery stand-in's drink).
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends PlayerEvent {
    private final ItemStack item;

    public PlayerItemConsumeEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
}
