/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.web;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Fired when a player's client is ready for HUD elements. */
public class VystormClientReadyEvent extends Event {
    private final Player player;

    public VystormClientReadyEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
