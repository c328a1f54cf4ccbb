/*
 * Stand-in for Towny's event of a town getting a new mayor, under a class name that VatraMC looks up: fired by the
 * "town mayor" command of the Towny stand-in (standin.Companions).
 */
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;
import standin.Companions.Towny.Resident;
import standin.Companions.Towny.Town;

public class TownMayorEvent extends Event {
    private final Resident newMayor;
    private final Town town;

    public TownMayorEvent(Resident newMayor, Town town) {
        this.newMayor = newMayor;
        this.town = town;
    }

    public Resident getNewMayor() { return newMayor; }
    public Town getTown() { return town; }
}
