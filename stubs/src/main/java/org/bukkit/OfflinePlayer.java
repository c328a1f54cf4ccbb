/*
 * Stand-in for Bukkit's OfflinePlayer: a player the server has seen, online or not; the name is
 * null for one never seen.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
