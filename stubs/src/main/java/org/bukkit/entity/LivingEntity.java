/*
 * Stand-in for Bukkit's LivingEntity: a mob or a player, and the player who killed it, if any.
 */
package org.bukkit.entity;

public interface LivingEntity {
    EntityType getType();

    Player getKiller();
}
