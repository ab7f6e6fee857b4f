/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

/** What a render function gets: the viewer, the plug-in's texts and the session. */
public interface PanelContext {
    Player player();
    String text(String key, Object... placeholders);
    PanelSession session();
}
