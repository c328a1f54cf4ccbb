/*
 * Stand-in for Bukkit's ItemStack: a material and its meta; hasItemMeta is true once lore is set.
 */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }
    public boolean hasItemMeta() { return meta.hasLore(); }
    public ItemMeta getItemMeta() { return meta; }
}
