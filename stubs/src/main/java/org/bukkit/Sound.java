/*
 * Stand-in for Bukkit's Sound: the sounds the plug-in plays; unverifiedReminder.sound names one.
 */
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP
}
