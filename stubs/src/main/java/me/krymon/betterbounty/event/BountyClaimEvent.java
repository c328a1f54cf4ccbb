/*
 * Stand-in for BetterBounty's bounty-claim event, under a class name that VatraMC looks up: fired by the
 * "bounty claim" command of the BetterBounty stand-in (standin.Companions).
 */
package me.krymon.betterbounty.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class BountyClaimEvent extends Event {
    private final Player killer;

    public BountyClaimEvent(Player killer) { this.killer = killer; }

    public Player getKiller() { return killer; }
}
