/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs, List<DialogButton> buttons,
                            Predicate<Player> stillValid, Runnable onClose, String closeLabel, int columns) {
    public DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs, List<DialogButton> buttons,
                         Predicate<Player> stillValid, Runnable onClose) {
        this(title, body, inputs, buttons, stillValid, onClose, null, 1);
    }
}
