/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.web;

import org.bukkit.entity.Player;

/** A plug-in's handle on the players' client HUD. */
public interface ClientUi {
    boolean has(Player player, String id);
    boolean put(Player player, ClientElement element);
    boolean patch(Player player, ClientElement.Panel panel);
    boolean remove(Player player, String id);
    boolean available(Player player, int capability);
    boolean visible(Player player);
    boolean toast(Player player, ClientElement.Toast toast);
}
