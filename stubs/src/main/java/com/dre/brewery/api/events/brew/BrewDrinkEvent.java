/*
 * Stand-in for Brewery's drink event, under a class name that VatraMC looks up: fired by the
 * "brew drink" command of the Brewery stand-in (standin.Companions).
 */
package com.dre.brewery.api.events.brew;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

import com.dre.brewery.Brew;

public class BrewDrinkEvent extends Event {
    private final Player player;
    private final Brew brew;

    public BrewDrinkEvent(Player player, Brew brew) {
        this.player = player;
        this.brew = brew;
    }

    public Player getPlayer() { return player; }
    public Brew getBrew() { return brew; }
}
