/*
 * Stand-in for Bukkit's Command: a named command with the usage text from plugin.yml.
 */
package org.bukkit.command;

public class Command {
    private final String name;
    private final String usage;

    public Command(String name, String usage) {
        this.name = name;
        this.usage = usage == null ? "" : usage;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
}
