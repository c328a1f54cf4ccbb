/*
 * Awards custom-event progress for Towny actions (founding a town, joining one, claiming land or
 * plots, a new mayor, founding a nation) without compiling against Towny. Each trigger lists
 * candidate event class names; the first one that loads is registered at MONITOR priority with a
 * handler that walks the event's getters by reflection to reach a Player. Registration happens
 * once, from the constructor, and only if a plugin named Towny is loaded. invoke returns null for
 * a null target or any failed call, so a broken lookup chain just ends with a null player and no
 * progress; anything a handler throws is swallowed by the registered executor.
 */
package ukr.vatramc.vayler.vatramc.Listeners;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import ukr.vatramc.vayler.vatramc.Tasks.ProgressManager;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class TownyTriggersListener implements Listener {

    private final VatraMC plugin;
    private final ProgressManager progressManager;

    public TownyTriggersListener(VatraMC plugin, ProgressManager progressManager) {
        this.plugin = plugin;
        this.progressManager = progressManager;
        registerTownyEvents();
    }

    public TownyTriggersListener(ProgressManager progressManager) {
        // Looks up the VatraMC instance through JavaPlugin.getPlugin, which requires that plugin
        // to be loaded already.
        this(JavaPlugin.getPlugin(VatraMC.class), progressManager);
    }

    private void registerTownyEvents() {
        Plugin towny = Bukkit.getPluginManager().getPlugin("Towny");
        // Without Towny, no handlers are registered and the listener does nothing.
        if (towny == null) return;

        registerEvent("town_created", new String[]{
                "com.palmergames.bukkit.towny.event.NewTownEvent",
                "com.palmergames.bukkit.towny.event.town.NewTownEvent"
        }, event -> {
            // Chain event → town → mayor → Player. Founding a town counts as both town_created and
            // mayor_elected for the mayor.
            Object town = invoke(event, "getTown");
            Object mayor = invoke(town, "getMayor");
            Player player = (Player) invoke(mayor, "getPlayer");
            if (player != null) {
                progressManager.addProgress(player, "CUSTOM_EVENT", "town_created", 1);
                progressManager.addProgress(player, "CUSTOM_EVENT", "mayor_elected", 1);
            }
        });

        registerEvent("town_joined", new String[]{
                "com.palmergames.bukkit.towny.event.TownAddResidentEvent",
                "com.palmergames.bukkit.towny.event.town.TownAddResidentEvent"
        }, event -> {
            Object resident = invoke(event, "getResident");
            Player player = (Player) invoke(resident, "getPlayer");
            if (player != null) {
                progressManager.addProgress(player, "CUSTOM_EVENT", "town_joined", 1);
            }
        });

        registerEvent("town_expanded", new String[]{
                "com.palmergames.bukkit.towny.event.TownClaimEvent",
                "com.palmergames.bukkit.towny.event.town.TownClaimEvent"
        }, event -> {
            // The progress goes to the town's mayor, not to whoever made the claim.
            Object town = invoke(event, "getTown");
            Object mayor = invoke(town, "getMayor");
            Player player = (Player) invoke(mayor, "getPlayer");
            if (player != null) {
                progressManager.addProgress(player, "CUSTOM_EVENT", "town_expanded", 1);
            }
        });

        // Плот
        registerEvent("plot_claimed", new String[]{
                "com.palmergames.bukkit.towny.event.plot.changeowner.PlotClaimEvent",
                "com.palmergames.bukkit.towny.event.plot.PlotClaimEvent",
                "com.palmergames.bukkit.towny.event.PlotClaimEvent"
        }, event -> {
            // Tries three routes in order: the event's resident, the event's own player, then the
            // resident of the claimed town block. It stops at the first route that gives a Player.
            Player player = null;
            Object resident = invoke(event, "getResident");
            if (resident != null) player = (Player) invoke(resident, "getPlayer");
            if (player == null) player = (Player) invoke(event, "getPlayer");
            if (player == null) {
                Object townBlock = invoke(event, "getTownBlock");
                if (townBlock != null) {
                    Object tbRes = invoke(townBlock, "getResident");
                    if (tbRes != null) player = (Player) invoke(tbRes, "getPlayer");
                }
            }
            if (player != null) {
                progressManager.addProgress(player, "CUSTOM_EVENT", "plot_claimed", 1);
            }
        });

        // Мер
        registerEvent("mayor_elected", new String[]{
                "com.palmergames.bukkit.towny.event.TownMayorEvent",
                "com.palmergames.bukkit.towny.event.town.TownMayorEvent",
                "com.palmergames.bukkit.towny.event.town.TownMayorChangedEvent"
        }, event -> {
            // getNewMayor is preferred; getMayor covers event classes that only offer that getter.
            Object newMayor = invoke(event, "getNewMayor");
            if (newMayor == null) newMayor = invoke(event, "getMayor");

            Player player = (Player) invoke(newMayor, "getPlayer");
            if (player != null) {
                progressManager.addProgress(player, "CUSTOM_EVENT", "mayor_elected", 1);

                // Король Нації (якщо місто є столицею нації)
                Object town = invoke(event, "getTown");
                if (town != null) {
                    // A failed invoke gives null, which fails the TRUE checks, so nation_king is
                    // added only when both calls return true. A non-Boolean result makes the cast
                    // throw, which the executor wrapper swallows.
                    Boolean hasNation = (Boolean) invoke(town, "hasNation");
                    Boolean isCapital = (Boolean) invoke(town, "isCapital");
                    if (Boolean.TRUE.equals(hasNation) && Boolean.TRUE.equals(isCapital)) {
                        progressManager.addProgress(player, "CUSTOM_EVENT", "nation_king", 1);
                    }
                }
            }
        });

        registerEvent("nation_created", new String[]{
                "com.palmergames.bukkit.towny.event.NewNationEvent",
                "com.palmergames.bukkit.towny.event.nation.NewNationEvent"
        }, event -> {
            // The founder, reached as the nation's king, gets both nation_created and nation_king.
            Object nation = invoke(event, "getNation");
            Object king = invoke(nation, "getKing");
            Player player = (Player) invoke(king, "getPlayer");
            if (player != null) {
                progressManager.addProgress(player, "CUSTOM_EVENT", "nation_created", 1);
                progressManager.addProgress(player, "CUSTOM_EVENT", "nation_king", 1);
            }
        });
    }

    /**
     * Tries the class names in order, skipping names that don't load and classes that aren't
     * Bukkit Events. It registers only the first match, so one trigger is never bound twice. If no
     * name matches, the trigger is silently absent.
     */
    private void registerEvent(String key, String[] candidateClasses, EventAction action) {
        for (String className : candidateClasses) {
            try {
                Class<?> clazz = Class.forName(className);
                if (!Event.class.isAssignableFrom(clazz)) continue;

                @SuppressWarnings("unchecked")
                Class<? extends Event> eventClass = (Class<? extends Event>) clazz;

                Bukkit.getPluginManager().registerEvent(
                        eventClass, this, EventPriority.MONITOR,
                        (listener, event) -> {
                            try {
                                action.execute(event);
                            } catch (Throwable ignored) {
                            }
                        },
                        plugin
                );
                return;
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    /**
     * Calls a public no-argument method by name and collapses every failure, including a missing
     * method, to null. Callers can therefore chain calls and check only the final value.
     */
    private Object invoke(Object target, String methodName) {
        if (target == null) return null;
        try {
            Method method = target.getClass().getMethod(methodName);
            // getMethod returns only public methods; setAccessible is still needed to call a
            // public method declared on a class that is not public.
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Declared with throws Throwable so the handler lambdas need no try blocks of their own.
     */
    private interface EventAction {
        void execute(Event event) throws Throwable;
    }
}
