/*
 * Stand-in for Bukkit's Location: a player's place, only handed to playSound here.
 */
package org.bukkit;

public class Location {
}
