/*
 * Turns vanilla actions into achievement progress: a mob killed by a player counts as MOB_KILL with
 * the entity type's name (so "zombie, skeleton" in config.yml matches a SKELETON), and a broken
 * block counts as BLOCK_BREAK with the material's name. Kills without a player killer are ignored.
 */
package ukr.vatramc.vayler.vatramc.Listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;

import ukr.vatramc.vayler.vatramc.Tasks.ProgressManager;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class CustomTriggersListener implements Listener {

    private final VatraMC plugin;
    private final ProgressManager progressManager;

    public CustomTriggersListener(VatraMC plugin, ProgressManager progressManager) {
        this.plugin = plugin;
        this.progressManager = progressManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMobKill(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        if (killer == null) return;
        progressManager.addProgress(killer, "MOB_KILL", event.getEntityType().name(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        progressManager.addProgress(event.getPlayer(), "BLOCK_BREAK", event.getBlock().getType().name(), 1);
    }
}
