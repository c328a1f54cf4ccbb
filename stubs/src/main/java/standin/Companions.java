/*
 * Plain stand-ins for the plug-ins that VatraMC hooks into, none of which is served here. The
 * stand-in server enables each under the name VatraMC checks, before the plug-ins in plugins/,
 * unless its start option --without=<name>,... leaves it out. Their commands (console, or a player
 * with "as <name> /..."):
 *   Vault          eco set <player> <amount>            (an Economy service in the ServicesManager)
 *   PlaceholderAPI                                      (answers %identifier_key% placeholders)
 *   Towny          town new <mayor> <town>, town add <town> <player>, town claim <town>,
 *                  town mayor <town> <player>, plot claim <player>, nation new <town> <nation>
 *   MarriageMaster marry <a> <b>, marry divorce <a>     (a player: marry <b>, marry divorce)
 *   BetterBounty   bounty claim <claimant> <target>
 *   Brewery        brew drink <player> <quality> <recipe>, brew puke <player>
 */
package standin;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.dre.brewery.Brew;
import com.dre.brewery.api.events.PlayerPukeEvent;
import com.dre.brewery.api.events.brew.BrewDrinkEvent;
import com.palmergames.bukkit.towny.event.NewNationEvent;
import com.palmergames.bukkit.towny.event.NewTownEvent;
import com.palmergames.bukkit.towny.event.PlotClaimEvent;
import com.palmergames.bukkit.towny.event.TownAddResidentEvent;
import com.palmergames.bukkit.towny.event.TownClaimEvent;
import com.palmergames.bukkit.towny.event.TownMayorEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import me.krymon.betterbounty.event.BountyClaimEvent;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Companions {
    private Companions() {}

    public static void addTo(Server server, Set<String> without) {
        Map<String, JavaPlugin> all = Map.of("Vault", new Vault(), "PlaceholderAPI", new JavaPlugin() {},
                "Towny", new Towny(), "MarriageMaster", new MarriageMaster(), "BetterBounty", new BetterBounty(), "Brewery", new Brewery());
        for (String name : new String[]{"Vault", "PlaceholderAPI", "Towny", "MarriageMaster", "BetterBounty", "Brewery"}) {
            if (!without.contains(name)) server.getPluginManager().addPlugin(all.get(name), name);
        }
    }

    private static void fire(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    private static Player online(String name) {
        return Bukkit.getServer().onlinePlayer(name);
    }

    /** Runs a command body; a wrong player or number is told to the sender. */
    private interface Body {
        void run(CommandSender sender, String[] args);
    }

    private static void command(JavaPlugin plugin, String name, String usage, Body body) {
        plugin.getServer().addCommand(name, plugin, (sender, command, label, args) -> {
            try {
                body.run(sender, args);
                return true;
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                if (e.getMessage() != null && !(e instanceof IndexOutOfBoundsException)) sender.sendMessage(e.getMessage());
                return false;
            }
        }, usage);
    }

    public static class Vault extends JavaPlugin {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public void onEnable() {
            getServer().getServicesManager().register(Economy.class, new Economy() {
                @Override public String getName() { return "StandInEconomy"; }
                @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
            }, this);
            // Vault itself has no eco command and keeps no balances, its Economy coming from
            // another plug-in; here Vault holds the balances and sets them by this command.
            command(this, "eco", "/eco set <player> <amount>", (sender, a) -> {
                if (!a[0].equalsIgnoreCase("set")) throw new IllegalArgumentException();
                balances.put(Player.offlineUuid(a[1]), Double.parseDouble(a[2]));
                sender.sendMessage("Balance of " + a[1] + ": " + a[2]);
            });
        }
    }

    public static class Towny extends JavaPlugin {
        private final Map<String, Town> towns = new ConcurrentHashMap<>();
        private final Map<String, Town> townOf = new ConcurrentHashMap<>();

        public static class Resident {
            private final String name;

            public Resident(String name) { this.name = name; }

            public Player getPlayer() { return Bukkit.getPlayerExact(name); }
        }

        public static class Town {
            private final String name;
            private Resident mayor;
            private Nation nation;

            public Town(String name, Resident mayor) {
                this.name = name;
                this.mayor = mayor;
            }

            public String getName() { return name; }
            public Resident getMayor() { return mayor; }
            public boolean hasNation() { return nation != null; }
            public boolean isCapital() { return nation != null && nation.capital == this; }
        }

        public static class Nation {
            private final Town capital;

            public Nation(Town capital) {
                this.capital = capital;
            }

            public Resident getKing() { return capital.getMayor(); }
        }

        private Town town(String name) {
            Town t = towns.get(name.toLowerCase());
            if (t == null) throw new IllegalArgumentException("No town " + name);
            return t;
        }

        @Override
        public void onEnable() {
            // Towny founds a town with /town new <name> from the player who becomes mayor; here
            // any sender names the mayor, who must be online, ahead of the town.
            command(this, "town", "/town new <mayor> <town> | add <town> <player> | claim <town> | mayor <town> <player>", (sender, a) -> {
                switch (a[0].toLowerCase()) {
                    case "new" -> {
                        Town t = new Town(a[2], new Resident(online(a[1]).getName()));
                        towns.put(a[2].toLowerCase(), t);
                        townOf.put(a[1].toLowerCase(), t);
                        fire(new NewTownEvent(t));
                    }
                    case "add" -> {
                        Town t = town(a[1]);
                        townOf.put(a[2].toLowerCase(), t);
                        fire(new TownAddResidentEvent(new Resident(online(a[2]).getName()), t));
                    }
                    case "claim" -> fire(new TownClaimEvent(town(a[1])));
                    case "mayor" -> {
                        Town t = town(a[1]);
                        t.mayor = new Resident(online(a[2]).getName());
                        fire(new TownMayorEvent(t.mayor, t));
                    }
                    default -> throw new IllegalArgumentException();
                }
                sender.sendMessage("Towny: town " + String.join(" ", a));
            });
            command(this, "plot", "/plot claim <player>", (sender, a) -> {
                if (!a[0].equalsIgnoreCase("claim") || !townOf.containsKey(a[1].toLowerCase())) throw new IllegalArgumentException(a[1] + " has no town");
                fire(new PlotClaimEvent(new Resident(online(a[1]).getName())));
                sender.sendMessage("Towny: " + a[1] + " claimed a plot");
            });
            command(this, "nation", "/nation new <town> <nation>", (sender, a) -> {
                if (!a[0].equalsIgnoreCase("new")) throw new IllegalArgumentException();
                Town t = town(a[1]);
                t.nation = new Nation(t);
                fire(new NewNationEvent(t.nation));
                sender.sendMessage("Towny: nation " + a[2] + " founded with capital " + t.getName());
            });
        }
    }

    public static class MarriageMaster extends JavaPlugin {
        private final Map<UUID, MarriagePlayer> players = new ConcurrentHashMap<>();

        public static class MarriagePlayer {
            private volatile String partner;

            public boolean isMarried() { return partner != null; }
            public String getPartner() { return partner; }
        }

        public MarriagePlayer getPlayerData(Player player) {
            return data(player.getName());
        }

        private MarriagePlayer data(String name) {
            return players.computeIfAbsent(Player.offlineUuid(name), k -> new MarriagePlayer());
        }

        @Override
        public void onEnable() {
            if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                PlaceholderAPI.registerExpansion("marriagemaster", (p, key) -> key.equalsIgnoreCase("IsMarried") ? String.valueOf(getPlayerData(p).isMarried()) : null);
            }
            command(this, "marry", "/marry <a> <b> | /marry divorce <a> (a player leaves out <a>)", (sender, a) -> {
                boolean self = sender instanceof Player;
                if (a[0].equalsIgnoreCase("divorce")) {
                    MarriagePlayer one = data(self ? sender.getName() : a[1]);
                    if (one.partner == null) throw new IllegalArgumentException("Not married");
                    data(one.partner).partner = null;
                    one.partner = null;
                    sender.sendMessage("MarriageMaster: divorced");
                    return;
                }
                String first = self ? sender.getName() : a[0];
                String second = self ? a[0] : a[1];
                if (data(first).isMarried() || data(second).isMarried() || first.equalsIgnoreCase(second)) throw new IllegalArgumentException("Cannot marry them");
                data(first).partner = second;
                data(second).partner = first;
                sender.sendMessage("MarriageMaster: " + first + " and " + second + " are married");
            });
        }
    }

    public static class BetterBounty extends JavaPlugin {
        @Override
        public void onEnable() {
            command(this, "bounty", "/bounty claim <claimant> <target>", (sender, a) -> {
                if (!a[0].equalsIgnoreCase("claim")) throw new IllegalArgumentException();
                fire(new BountyClaimEvent(online(a[1])));
                sender.sendMessage("BetterBounty: " + a[1] + " claimed the bounty on " + a[2]);
            });
        }
    }

    public static class Brewery extends JavaPlugin {
        @Override
        public void onEnable() {
            command(this, "brew", "/brew drink <player> <quality> <recipe> | /brew puke <player>", (sender, a) -> {
                Player p = online(a[1]);
                if (a[0].equalsIgnoreCase("puke")) {
                    fire(new PlayerPukeEvent(p));
                    sender.sendMessage("Brewery: " + p.getName() + " puked");
                } else if (a[0].equalsIgnoreCase("drink")) {
                    Brew brew = new Brew(Integer.parseInt(a[2]), String.join(" ", Arrays.copyOfRange(a, 3, a.length)));
                    ItemStack item = brew.createItem();
                    fire(new BrewDrinkEvent(p, brew));
                    fire(new PlayerItemConsumeEvent(p, item));
                    sender.sendMessage("Brewery: " + p.getName() + " drank " + brew.getCurrentRecipe().getName() + " of quality " + brew.getQuality());
                } else {
                    throw new IllegalArgumentException();
                }
            });
        }
    }
}
