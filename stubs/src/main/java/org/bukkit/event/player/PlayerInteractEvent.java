/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block block;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, Block block) { super(player); this.action = action; this.block = block; }

    /**
     * Always HAND here, whereas Bukkit's event reports the hand actually used, which can be
     * OFF_HAND or null.
     */
    public EquipmentSlot getHand() { return EquipmentSlot.HAND; }
    public Action getAction() { return action; }
    public Block getClickedBlock() { return block; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
