/*
 * Stand-in for Towny's event of a town claiming land, under a class name that VatraMC looks up: fired by the
 * "town claim" command of the Towny stand-in (standin.Companions).
 */
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;
import standin.Companions.Towny.Town;

public class TownClaimEvent extends Event {
    private final Town town;

    public TownClaimEvent(Town town) { this.town = town; }

    public Town getTown() { return town; }
}
