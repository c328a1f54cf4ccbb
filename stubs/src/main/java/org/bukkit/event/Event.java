/*
 * Stand-in for Bukkit's Event: the stand-in PluginManager hands an event to every handler
 * registered for its class or a superclass.
 */
package org.bukkit.event;

public abstract class Event {
}
