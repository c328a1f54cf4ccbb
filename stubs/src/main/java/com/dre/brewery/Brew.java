/*
 * Stand-in for Brewery's Brew: a drink with a quality and a recipe. Each brew item made by
 * createItem is remembered, so the static get(ItemStack) tells a brew item from any other item.
 */
package com.dre.brewery;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Brew {
    private static final Map<ItemStack, Brew> ITEMS = Collections.synchronizedMap(new WeakHashMap<>());

    private final int quality;
    private final BRecipe recipe;

    public Brew(int quality, String recipeName) {
        this.quality = quality;
        this.recipe = new BRecipe(recipeName);
    }

    public static Brew get(ItemStack item) {
        return ITEMS.get(item);
    }

    public ItemStack createItem() {
        ItemStack item = new ItemStack(Material.POTION);
        ITEMS.put(item, this);
        return item;
    }

    public int getQuality() { return quality; }
    public BRecipe getCurrentRecipe() { return recipe; }

    public static class BRecipe {
        private final String name;

        public BRecipe(String name) { this.name = name; }

        public String getName() { return name; }
    }
}
