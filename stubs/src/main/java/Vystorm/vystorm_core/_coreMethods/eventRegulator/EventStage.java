/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

/** Stages map onto Bukkit priorities: acting handlers before observers. */
public enum EventStage {
    ACT(EventPriority.NORMAL), OBSERVE(EventPriority.MONITOR);

    final EventPriority priority;

    EventStage(EventPriority priority) { this.priority = priority; }
}
