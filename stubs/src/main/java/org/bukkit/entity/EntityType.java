/*
 * Stand-in for Bukkit's EntityType: the player and the mobs that the stand-in console's kill line
 * takes.
 */
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, COW, PIG, SHEEP, ENDER_DRAGON, WITHER
}
