/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;
import org.bukkit.entity.Player;

/** What a click or submit handler gets. */
public interface PanelAction {
    Player player();
    PanelSession session();
    void refresh();
    void closeAndThen(Consumer<Player> next);
}
