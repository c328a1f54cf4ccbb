/*
 * Stand-in for Towny's event of a resident claiming a plot, under a class name that VatraMC looks up: fired by the
 * "plot claim" command of the Towny stand-in (standin.Companions).
 */
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;
import standin.Companions.Towny.Resident;

public class PlotClaimEvent extends Event {
    private final Resident resident;

    public PlotClaimEvent(Resident resident) { this.resident = resident; }

    public Resident getResident() { return resident; }
}
