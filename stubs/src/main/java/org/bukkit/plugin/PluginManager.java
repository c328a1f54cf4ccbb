/*
 * Stand-in for Bukkit's PluginManager: loads plug-ins from jars (or class folders) by their
 * plugin.yml, keeps them by name, registers their commands and permissions with the server, and
 * dispatches events to the handlers of enabled plug-ins, from LOWEST to MONITOR priority.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private static final Logger LOG = Logger.getLogger("Server");

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();

    private record Registration(Class<?> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {}

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        // Names match ignoring case here, where Bukkit's lookup uses the exact name.
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public List<Plugin> getPlugins() { return plugins; }

    /** True for a permission that plugin.yml gives everyone (default: true). */
    public boolean isPermissionDefault(String permission) {
        return defaultPermissions.contains(permission);
    }

    /** Adds a plug-in that the server itself holds, such as a companion stand-in. */
    public void addPlugin(JavaPlugin plugin, String name) {
        plugin.init(server, name, new File(server.getPluginsFolder(), name), null);
        plugins.add(plugin);
    }

    /** Loads a plug-in jar or class folder: its plugin.yml names the main class, commands and permissions. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(source + " holds no plugin.yml");
        Map<String, Object> desc;
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            desc = new Yaml().load(reader);
        }
        String name = String.valueOf(desc.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(server.getPluginsFolder(), name), loader);
        if (desc.get("commands") instanceof Map<?, ?> commands) {
            // Only each command's usage is read from plugin.yml; aliases, description and
            // permission are not taken.
            commands.forEach((cmd, props) -> server.addCommand(String.valueOf(cmd), plugin, null,
                    props instanceof Map<?, ?> m && m.get("usage") != null ? String.valueOf(m.get("usage")) : null));
        }
        if (desc.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, props) -> {
                // Only default: true is kept; the other defaults Bukkit honours, such as op, not
                // op and false, and child permissions are ignored, so a non-op is denied a
                // permission declared default: not op.
                if (props instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("default"))) defaultPermissions.add(String.valueOf(perm));
            });
        }
        plugins.add(plugin);
        return plugin;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also registers non-public @EventHandler
        // methods declared on the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            @SuppressWarnings("unchecked")
            Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
            registerEvent(type, listener, annotation.priority(), (l, e) -> {
                try {
                    method.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause() instanceof Exception cause ? cause : ex;
                }
            }, plugin);
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        synchronized (handlers) {
            handlers.add(new Registration(event, listener, priority, executor, plugin));
            handlers.sort(Comparator.comparing(Registration::priority));
        }
    }

    /**
     * Bukkit's callEvent returns nothing; this one gives the same event back to the caller.
     */
    public <T extends Event> T callEvent(T event) {
        List<Registration> snapshot;
        synchronized (handlers) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Registration r : snapshot) {
            if (!r.type().isInstance(event) || !r.plugin().isEnabled()) continue;
            try {
                r.executor().execute(r.listener(), event);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + r.plugin().getName(), t);
            }
        }
        return event;
    }

    /** Drops a disabled plug-in's handlers, as Bukkit does. */
    public void unregisterAll(Plugin plugin) {
        synchronized (handlers) {
            handlers.removeIf(r -> r.plugin() == plugin);
        }
    }
}
