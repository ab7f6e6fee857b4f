/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

/** A plug-in's pages. */
public interface Panels {
    void register(String name, PanelSpec spec);
    void open(Player player, String name);
    void refresh(Player player, String name);
}
