/*
 * Tracks player activity from Bukkit listener events and from handlers registered through the
 * event stages, keeping one activity window per player in a shared map. Each action either extends
 * the current window or starts a new one once the gap since the last action exceeds the grace.
 * eligible clips a requested time span to that window, and afk reports whether the grace has run
 * out. Quitting discards the window.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** Tracks when each player last acted, for action-based play time. */
final class RewardActivity implements Listener {
  /**
   * lastAction is the newest action time; resumedAt is when the current unbroken run of activity
   * began.
   */
  private record Window(long lastAction, long resumedAt) {}

  private final Map<UUID, Window> players = new HashMap<>();
  private final LongSupplier clock;
  private final LongSupplier grace;

  RewardActivity(LongSupplier clock, LongSupplier grace) { this.clock = clock; this.grace = grace; }

  void action(UUID id) {
    long now = clock.getAsLong();
    long timeout = grace.getAsLong();
    Window before = players.get(id);
    // A run restarts on a player's first action or when the gap exceeds the grace; e.g. grace 300,
    // last 1000, now 1400 gives a gap of 400, so resumed becomes 1400. A grace of zero or less
    // never breaks a run.
    long resumed = before == null || (timeout > 0L && now - before.lastAction > timeout)
        ? now : before.resumedAt;
    players.put(id, new Window(now, resumed));
  }

  /** The part of [from, to] this player was actually active. */
  long eligible(UUID id, long from, long to) {
    long timeout = grace.getAsLong();
    // With the grace disabled, the whole span counts whether or not actions were recorded.
    if (timeout <= 0L) return Math.max(0L, to - from);
    Window w = players.get(id);
    if (w == null) return 0L;
    // Activity is taken to last one grace past the last action; e.g. from 0, to 1000, resumed 200,
    // last 600, grace 300 gives min(1000, 900) - max(0, 200) = 700.
    return Math.max(0L, Math.min(to, w.lastAction + timeout) - Math.max(from, w.resumedAt));
  }

  boolean afk(UUID id) {
    Window w = players.get(id);
    long timeout = grace.getAsLong();
    // This test uses >= while action breaks a run only on >, so at exactly the timeout the player
    // counts as afk, yet an action then still continues the same run.
    return timeout > 0L && w != null && clock.getAsLong() - w.lastAction >= timeout;
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void move(PlayerMoveEvent e) {
    // Events with no destination, or with a destination equal to the origin, are not counted as
    // activity.
    if (e.getTo() != null && !e.getFrom().equals(e.getTo())) action(e.getPlayer().getUniqueId());
  }

  // Interaction and inventory clicks are registered as observers through Core's event stages.
  void handleActivityEvents(Plugin owner, EventStages stages) {
    stages.handle(owner, PlayerInteractEvent.class, EventStage.OBSERVE, this::interact);
    stages.handle(owner, InventoryClickEvent.class, EventStage.OBSERVE, this::inventory);
  }

  public void interact(PlayerInteractEvent e) { action(e.getPlayer().getUniqueId()); }

  public void inventory(InventoryClickEvent e) { action(e.getWhoClicked().getUniqueId()); }

  // Block breaking and placing are registered as observers through Core's event stages.
  void handleBlockEvents(final Plugin owner, final EventStages stages) {
    stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, this::breakBlock);
    stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, this::place);
  }

  public void breakBlock(BlockBreakEvent e) { action(e.getPlayer().getUniqueId()); }

  public void place(BlockPlaceEvent e) { action(e.getPlayer().getUniqueId()); }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void command(PlayerCommandPreprocessEvent e) { action(e.getPlayer().getUniqueId()); }

  /**
   * With the entry removed, eligible returns 0 for this player until they act again.
   */
  @EventHandler public void quit(PlayerQuitEvent e) { players.remove(e.getPlayer().getUniqueId()); }
}
