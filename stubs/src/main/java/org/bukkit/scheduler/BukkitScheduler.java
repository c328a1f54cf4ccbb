/*
 * Stand-in for Bukkit's scheduler. Time is counted in ticks: tick() advances one and runs what is
 * due, sync tasks on the calling (main) thread, async ones on a thread pool. The stand-in server
 * ticks 20 times a second; a test may call tick() by hand instead. runTaskAsynchronously starts at
 * once. A disabled plug-in can schedule nothing, and its tasks are dropped.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    private static final class Task {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean async;
        long next;

        Task(Plugin plugin, Runnable runnable, long next, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
            this.async = async;
        }
    }

    /**
     * Unlike Bukkit's, these return no BukkitTask, so one task cannot be cancelled alone; only
     * cancelTasks removes a plug-in's tasks.
     */
    public void runTask(Plugin plugin, Runnable task) { schedule(plugin, task, 0, -1, false); }
    public void runTaskLater(Plugin plugin, Runnable task, long delay) { schedule(plugin, task, delay, -1, false); }
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { schedule(plugin, task, delay, period, false); }
    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { schedule(plugin, task, delay, period, true); }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (plugin.isEnabled()) pool.execute(() -> run(plugin, task));
    }

    private synchronized void schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        // A disabled plug-in's request is dropped silently here; Bukkit throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) return;
        tasks.add(new Task(plugin, runnable, currentTick + Math.max(1, delay), period, async));
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    public synchronized long getCurrentTick() { return currentTick; }

    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.next > currentTick) continue;
                due.add(t);
                // A period of 0 runs once and is removed, where Bukkit treats a zero period as one
                // tick and repeats.
                if (t.period > 0) t.next += t.period;
                else it.remove();
            }
        }
        for (Task t : due) {
            if (t.async) pool.execute(() -> run(t.plugin, t.runnable));
            else run(t.plugin, t.runnable);
        }
    }

    private static void run(Plugin plugin, Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            LOG.log(Level.WARNING, "Task of " + plugin.getName() + " failed", e);
        }
    }
}
