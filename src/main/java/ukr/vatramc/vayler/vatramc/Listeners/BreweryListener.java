/*
 * Turns drinking and vomiting in an optional brewing plugin into progress counts, reaching that
 * plugin only through reflection. The constructor first looks up a public get(ItemStack) lookup
 * method on a Brew class. It then registers MONITOR-priority handlers for whichever drink and puke
 * event classes exist. Drinks are also caught through Bukkit's item-consume event, recognized
 * either by that lookup or by keywords in the item lore. All drink paths go through
 * handleBrewDrink, which uses a shared per-player timestamp map so that a drink reported by both
 * the plugin event and the consume event within 500 ms is counted once.
 */
package ukr.vatramc.vayler.vatramc.Listeners;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import ukr.vatramc.vayler.vatramc.Tasks.ProgressManager;
import ukr.vatramc.vayler.vatramc.VatraMC;

public class BreweryListener implements Listener {

    private final VatraMC plugin;
    private final ProgressManager progressManager;
    /**
     * Stays null when no candidate class has a public get(ItemStack); the consume handler then
     * relies on lore matching alone.
     */
    private Method brewGetMethod = null;
    /**
     * Holds, per player, the time in milliseconds of the last counted drink. Entries are
     * overwritten on each counted drink but never removed.
     */
    private final Map<UUID, Long> lastDrinkMap = new ConcurrentHashMap<>();

    private interface EventAction {
        void execute(Event event) throws Throwable;
    }

    public BreweryListener(VatraMC plugin, ProgressManager progressManager) {
        this.plugin = plugin;
        this.progressManager = progressManager;
        initBreweryReflection();
        registerBreweryEvents();
    }

    private void initBreweryReflection() {
        String[] brewClasses = {
                "com.dre.brewery.Brew",
                "com.dre.brewery.api.Brew"
        };
        for (String cls : brewClasses) {
            try {
                Class<?> clazz = Class.forName(cls);
                // The method is later invoked with no instance, so the call succeeds only if it is
                // static; otherwise the call throws and is caught there.
                brewGetMethod = clazz.getMethod("get", ItemStack.class);
                plugin.getLogger().info("[VatraMC] Знайдено метод перевірки напоїв " + cls + ".get()!");
                // The first class that provides the method wins, and later candidates are not
                // tried.
                break;
            } catch (Exception ignored) {
            }
        }
    }

    private void registerBreweryEvents() {
        // Стандартні та варіативні класи BrewDrinkEvent
        String[] drinkEvents = {
                "com.dre.brewery.api.events.brew.BrewDrinkEvent",
                "com.dre.brewery.api.events.drink.BrewDrinkEvent",
                "com.dre.brewery.api.events.BrewDrinkEvent",
                "com.dre.brewery.BrewDrinkEvent"
        };

        registerDynamicEvent(drinkEvents, event -> {
            Player player = resolvePlayer(event);
            if (player == null || !player.isOnline()) return;

            // getBrew may be missing or may return null. handleBrewDrink then adds only the
            // generic drink progress.
            Object brew = invoke(event, "getBrew");
            handleBrewDrink(player, brew, "BrewDrinkEvent");
        });

        // Події викиду (PUKE)
        registerDynamicEvent(new String[]{
                "com.dre.brewery.api.events.PlayerPukeEvent",
                "com.dre.brewery.PlayerPukeEvent"
        }, event -> {
            Player player = resolvePlayer(event);
            if (player == null || !player.isOnline()) return;

            // Puke events bypass the drink cooldown, so every reported event adds one step.
            progressManager.addProgress(player, "BREWERY_PUKE", "ANY", 1);
        });
    }

    /**
     * Обробка вживання предметів: розпізнає напої Brewery через Brew.get
     * або за описом предмета.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDrinkVanilla(PlayerItemConsumeEvent event) {
        ItemStack item = event.getItem();
        if (item == null || item.getType() == Material.AIR) return;

        Player player = event.getPlayer();

        // Спроба 1: визначення напою через Brew.get (рефлексія)
        if (brewGetMethod != null) {
            try {
                // Passing null as the receiver targets the static lookup method; a null result
                // means the item is not a recognized brew.
                Object brew = brewGetMethod.invoke(null, item);
                if (brew != null) {
                    handleBrewDrink(player, brew, "VanillaConsume(Brew.get)");
                    // Returns so that a recognized brew is not also passed to the lore check
                    // below.
                    return;
                }
            } catch (Exception e) {
            }
        }

        // Спроба 2: аналіз опису (lore) предмета
        if (isBreweryItem(item)) {
            // The lore path has no Brew object, so only the "ANY" and empty-trigger progress is
            // added.
            handleBrewDrink(player, null, "VanillaConsume(Lore)");
        }
    }

    private boolean isBreweryItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        if (meta.hasLore()) {
            for (String line : meta.getLore()) {
                // Lower-casing lets "Quality" and "QUALITY" both match. One matching lore line is
                // enough, and the keywords mix Ukrainian words, English words and star symbols.
                String clean = line.toLowerCase();
                if (clean.contains("алкогол") || clean.contains("alc")
                        || clean.contains("якість") || clean.contains("quality")
                        || clean.contains("зірок") || clean.contains("★")
                        || clean.contains("☆") || clean.contains("витримка")
                        || clean.contains("років") || clean.contains("brewery")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Нараховує прогрес за випитий напій. Повторні виклики протягом 500 мс
     * ігноруються.
     */
    private void handleBrewDrink(Player player, Object brew, String source) {
        long now = System.currentTimeMillis();
        Long last = lastDrinkMap.get(player.getUniqueId());
        // Checked per player. For example, if a drink was counted at 10000 ms, a call at 10300 ms
        // (difference 300) is dropped, while a call at 10500 ms is counted.
        if (last != null && (now - last) < 500) {
            return; // Блокування подвійного нарахування або подвійного фіксування події PlayerItemConsumeEvent + BrewDrinkEvent
        }
        // The timestamp is recorded before any progress is added, so a second report arriving
        // meanwhile is already blocked.
        lastDrinkMap.put(player.getUniqueId(), now);

        // 1. Прогрес за будь-який напій
        progressManager.addProgress(player, "BREWERY_DRINK", "ANY", 1);
        // Each counted drink adds a step to both the "ANY" trigger and the empty trigger.
        progressManager.addProgress(player, "BREWERY_DRINK", "", 1); // Резерв пустого тригера

        // 2. Якщо є об'єкт Brew, враховуємо якість і рецепт
        if (brew != null) {
            try {
                Object qualityObj = invoke(brew, "getQuality");
                if (qualityObj instanceof Number) {
                    int quality = ((Number) qualityObj).intValue();
                    // A quality of 8 or higher counts toward "QUALITY_HIGH", so 8 counts and 7
                    // does not. A non-numeric result is skipped.
                    if (quality >= 8) {
                        progressManager.addProgress(player, "BREWERY_DRINK", "QUALITY_HIGH", 1);
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                Object recipe = invoke(brew, "getCurrentRecipe");
                if (recipe != null) {
                    Object nameObj = invoke(recipe, "getName");
                    if (nameObj != null) {
                        // Turns the recipe name into a trigger key; for example, "Golden Mead"
                        // becomes "GOLDEN_MEAD".
                        String name = nameObj.toString().toUpperCase().replace(" ", "_");
                        progressManager.addProgress(player, "BREWERY_DRINK", name, 1);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * First calls getPlayer on the event. If that returns a non-Player object, it calls getPlayer
     * on that object in turn. Returns null when neither step yields a Bukkit Player.
     */
    private Player resolvePlayer(Event event) {
        Object p = invoke(event, "getPlayer");
        if (p instanceof Player) return (Player) p;
        if (p != null) {
            Object bukkitPlayer = invoke(p, "getPlayer");
            if (bukkitPlayer instanceof Player) return (Player) bukkitPlayer;
        }
        return null;
    }

    /**
     * Registers the first candidate class that exists and extends Event, logs its name, and stops.
     * Names that cannot be found are skipped, and handler exceptions are swallowed.
     */
    private void registerDynamicEvent(String[] candidateClasses, EventAction action) {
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
                        }, plugin
                );
                plugin.getLogger().info("[VatraMC] Успішно зареєстровано подію: " + className);
                return;
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    /**
     * Same reflective getter as elsewhere: a null target, a missing public method or any thrown
     * exception all yield null.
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
