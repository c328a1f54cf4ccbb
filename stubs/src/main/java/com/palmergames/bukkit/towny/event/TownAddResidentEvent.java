/*
 * Stand-in for Towny's event of a resident joining a town, under a class name that VatraMC looks up: fired by the
 * "town add" command of the Towny stand-in (standin.Companions).
 */
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;
import standin.Companions.Towny.Resident;
import standin.Companions.Towny.Town;

public class TownAddResidentEvent extends Event {
    private final Resident resident;
    private final Town town;

    public TownAddResidentEvent(Resident resident, Town town) {
        this.resident = resident;
        this.town = town;
    }

    public Resident getResident() { return resident; }
    public Town getTown() { return town; }
}
