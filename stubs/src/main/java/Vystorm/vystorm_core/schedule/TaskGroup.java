/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.schedule;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Named timers of one plug-in on the server scheduler; cancel empties the group, close ends it. */
public final class TaskGroup {
    private final Plugin owner;
    private final List<Integer> tasks = new ArrayList<>();
    private boolean closed;

    public TaskGroup(Plugin owner) { this.owner = owner; }

    public synchronized void timer(long delayTicks, long periodTicks, Runnable task) {
        if (!closed) tasks.add(Bukkit.getScheduler().runTaskTimer(owner, task, delayTicks, periodTicks));
    }

    public synchronized void cancel() {
        tasks.forEach(Bukkit.getScheduler()::cancelTask);
        tasks.clear();
    }

    public synchronized void close() {
        cancel();
        closed = true;
    }
}
