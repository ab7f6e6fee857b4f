/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

/** Registers one handler for one event class; the flag skips events that are already cancelled. */
public final class EventStages {
    public <E extends Event> void handle(Plugin owner, Class<E> event, EventStage stage, Consumer<E> handler) {
        handle(owner, event, stage, false, handler);
    }

    public <E extends Event> void handle(Plugin owner, Class<E> event, EventStage stage, boolean ignoreCancelled, Consumer<E> handler) {
        Bukkit.getPluginManager().register(owner, event, stage.priority, ignoreCancelled, handler);
    }
}
