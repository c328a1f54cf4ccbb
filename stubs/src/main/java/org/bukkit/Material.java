/*
 * Stand-in for Bukkit's Material: AIR, which the plug-in checks, and the materials that the
 * stand-in console's break and consume lines take.
 */
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, OAK_LOG, DIAMOND, POTION, MILK_BUCKET, BREAD
}
