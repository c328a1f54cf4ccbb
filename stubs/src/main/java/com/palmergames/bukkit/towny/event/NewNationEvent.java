/*
 * Stand-in for Towny's new-nation event, under a class name that VatraMC looks up: fired by the
 * "nation new" command of the Towny stand-in (standin.Companions).
 */
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;
import standin.Companions.Towny.Nation;

public class NewNationEvent extends Event {
    private final Nation nation;

    public NewNationEvent(Nation nation) { this.nation = nation; }

    public Nation getNation() { return nation; }
}
