/*
 * Forwards every player join to VatraMC.checkPlayerOnline with false as its second argument, at
 * default priority on the main thread.
 */
package ukr.vatramc.vayler.vatramc.Listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import ukr.vatramc.vayler.vatramc.VatraMC;

public class PlayerJoinListener implements Listener {
    private final VatraMC plugin;

    public PlayerJoinListener(VatraMC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.checkPlayerOnline(event.getPlayer(), false);
    }
}
