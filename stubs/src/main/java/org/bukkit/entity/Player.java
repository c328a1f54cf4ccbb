/*
 * Stand-in for Bukkit's Player: an online-mode-free player, its UUID made from its name as an
 * offline-mode server does. What it receives (chat lines, chat components with their click and
 * hover, sounds) is printed as "[Name] text" and kept in received, colour codes stripped.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer, LivingEntity {
    private final String name;
    private final UUID uuid;
    private volatile boolean online = true;
    private volatile boolean op;
    /** Every line this player received, in order, without colour codes. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public Player(String name, boolean op) {
        this.name = name;
        this.uuid = offlineUuid(name);
        this.op = op;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public Player getKiller() { return null; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    public Location getLocation() { return new Location(); }

    /** An op has every permission; anyone else only those that plugin.yml gives by default. */
    @Override
    public boolean hasPermission(String permission) {
        return op || Bukkit.getPluginManager().isPermissionDefault(permission);
    }

    /** The stand-in has no NPCs, so no player carries metadata. */
    public boolean hasMetadata(String key) { return false; }

    @Override
    public void sendMessage(String message) {
        receive(ChatColor.stripColor(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("(sound " + sound + ")");
    }

    private void receive(String line) {
        received.add(line);
        System.out.println("[" + name + "] " + line);
    }

    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void sendMessage(BaseComponent component) {
            StringBuilder line = new StringBuilder(ChatColor.stripColor(component.toPlainText()));
            ClickEvent click = component.getClickEvent();
            if (click != null) line.append(" (click ").append(click.getAction()).append(' ').append(click.getValue()).append(')');
            HoverEvent hover = component.getHoverEvent();
            if (hover != null) {
                for (Content c : hover.getContents()) {
                    Object value = c instanceof Text ? ((Text) c).getValue() : c;
                    String shown = value instanceof BaseComponent[] parts ? BaseComponent.toPlainText(parts) : String.valueOf(value);
                    line.append(" (hover ").append(ChatColor.stripColor(shown)).append(')');
                }
            }
            receive(line.toString());
        }
    }
}
