/*
 * Stand-in for Bukkit's Sound: the sounds the plug-in plays, and a few more for the
 * unverifiedReminder.sound setting.
 */
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, UI_TOAST_CHALLENGE_COMPLETE
}
