/*
 * Stand-in for Vault's Economy service: the two members that VatraMC calls. The Vault stand-in in
 * standin.Companions provides it.
 */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String getName();

    double getBalance(OfflinePlayer player);
}
