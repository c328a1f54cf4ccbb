/*
 * Stand-in for Bukkit's Plugin: a loaded plug-in, found by its name.
 */
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
