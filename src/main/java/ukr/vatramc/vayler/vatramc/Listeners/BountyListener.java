/*
 * Counts claimed bounties from an optional bounty plugin as custom-event progress, with no
 * compile-time dependency on that plugin. When the plugin is loaded and enabled, the constructor
 * tries a list of possible claim-event class names. It registers a MONITOR-priority handler for
 * the first name that exists and extends Bukkit's Event. The handler finds the claimant through
 * reflective no-argument getters and adds one "bounty_claimed" step for an online player.
 */
package ukr.vatramc.vayler.vatramc.Listeners;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

import ukr.vatramc.vayler.vatramc.Tasks.ProgressManager;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class BountyListener implements Listener {

    private final VatraMC plugin;
    private final ProgressManager progressManager;

    /**
     * Lets handlers use reflective calls that throw checked exceptions. registerDynamicEvent
     * swallows anything these handlers throw, so a failing handler never reaches Bukkit.
     */
    private interface EventAction {
        void execute(Event event) throws Throwable;
    }

    public BountyListener(VatraMC plugin, ProgressManager progressManager) {
        this.plugin = plugin;
        this.progressManager = progressManager;
        registerBountyEvents();
    }

    private void registerBountyEvents() {
        Plugin bb = Bukkit.getPluginManager().getPlugin("BetterBounty");
        // When the plugin is missing or disabled nothing is registered, and the listener does
        // nothing.
        if (bb == null || !bb.isEnabled()) return;

        registerDynamicEvent(new String[]{
                "me.krymon.betterbounty.event.BountyClaimEvent",
                "net.badlion.betterbounty.events.BountyClaimEvent",
                "me.GyuriX.BetterBounty.events.BountyClaimEvent",
                "me.itsthesky.betterbounty.events.BountyClaimEvent"
        }, event -> {
            Player killer = null;
            Object killerObj = invoke(event, "getKiller");
            // getKiller is tried first. If it is missing, fails, or returns something other than a
            // Player, getPlayer on the event is used instead.
            if (killerObj instanceof Player) {
                killer = (Player) killerObj;
            } else {
                Object playerObj = invoke(event, "getPlayer");
                if (playerObj instanceof Player) {
                    killer = (Player) playerObj;
                }
            }

            if (killer == null || !killer.isOnline()) return;
            progressManager.addProgress(killer, "CUSTOM_EVENT", "bounty_claimed", 1);
        });
    }

    private void registerDynamicEvent(String[] candidateClasses, EventAction action) {
        for (String className : candidateClasses) {
            try {
                Class<?> clazz = Class.forName(className);
                // A class that exists but does not extend Event is skipped, and the next candidate
                // name is tried.
                if (!Event.class.isAssignableFrom(clazz)) continue;

                @SuppressWarnings("unchecked")
                Class<? extends Event> eventClass = (Class<? extends Event>) clazz;

                Bukkit.getPluginManager().registerEvent(
                        eventClass,
                        this,
                        EventPriority.MONITOR,
                        (listener, event) -> {
                            try {
                                action.execute(event);
                            } catch (Throwable ignored) {
                            }
                        },
                        plugin
                );
                // Stops after the first registration, so only one event class is listened to even
                // when several of the names resolve.
                return;
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    /**
     * Calls a public no-argument method by name on the target's runtime class. A null target, a
     * missing method or any exception from the call all yield null.
     */
    private Object invoke(Object target, String methodName) {
        if (target == null) return null;
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
