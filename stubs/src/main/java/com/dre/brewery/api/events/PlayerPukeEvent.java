/*
 * Stand-in for Brewery's puke event, under a class name that VatraMC looks up: fired by the
 * "brew puke" command of the Brewery stand-in (standin.Companions).
 */
package com.dre.brewery.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerPukeEvent extends Event {
    private final Player player;

    public PlayerPukeEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
