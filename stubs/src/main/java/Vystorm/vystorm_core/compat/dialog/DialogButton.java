/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public record DialogButton(Component label, Component tooltip, Callback callback) {
    @FunctionalInterface
    public interface Callback {
        void on(Player player, DialogResponse response);
    }

    public DialogButton(Component label, Callback callback) { this(label, null, callback); }
}
