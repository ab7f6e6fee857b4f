/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.bukkit.plugin.Plugin;

/** Tasks run by ticks on the main thread; asynchronous tasks run on a pool. */
public class BukkitScheduler {
    private static final class Task {
        final int id; final Plugin plugin; final Runnable body; long due; final long period;
        Task(int id, Plugin plugin, Runnable body, long due, long period) {
            this.id = id; this.plugin = plugin; this.body = body; this.due = due; this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler-Async");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;
    private int nextId = 1;

    public int runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0L); }

    public int runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1L); }

    /**
     * Returns the task id, where Bukkit's runTaskTimer returns a BukkitTask. A disabled plug-in is
     * accepted here; Bukkit refuses it with IllegalPluginAccessException. Here the task is kept
     * and skipped each time it falls due while the plug-in stays disabled.
     */
    public synchronized int runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(nextId++, plugin, task, tick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled.id;
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(() -> { if (plugin.isEnabled()) task.run(); });
    }

    public synchronized void cancelTask(int id) { tasks.removeIf(t -> t.id == id); }

    public synchronized void cancelTasks(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    /** Runs one tick: every task that is due, in order of due tick and creation. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(t -> t.due <= tick)
                    .sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
            for (Task task : due) {
                if (task.period > 0) task.due = tick + task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            if (!task.plugin.isEnabled()) continue;
            try {
                task.body.run();
            } catch (RuntimeException | LinkageError e) {
                task.plugin.getLogger().log(java.util.logging.Level.WARNING, "Task " + task.id + " failed", e);
            }
        }
    }
}
