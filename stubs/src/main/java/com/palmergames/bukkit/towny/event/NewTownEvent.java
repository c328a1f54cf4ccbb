/*
 * Stand-in for Towny's new-town event, under a class name that VatraMC looks up: fired by the
 * "town new" command of the Towny stand-in (standin.Companions).
 */
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;
import standin.Companions.Towny.Town;

public class NewTownEvent extends Event {
    private final Town town;

    public NewTownEvent(Town town) { this.town = town; }

    public Town getTown() { return town; }
}
