/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.picker;

import java.util.function.Consumer;
import org.bukkit.entity.Player;

/** What runs when the picker returns, with or without a pick. */
public record PickReturn(Consumer<Player> onReturn) {
    public static PickReturn to(Consumer<Player> onReturn) { return new PickReturn(onReturn); }
}
