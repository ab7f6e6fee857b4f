/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.function.BiFunction;
import java.util.function.Function;
import org.bukkit.entity.Player;

/** One entry: read with get, changed with set, which answers null or the error text. */
public record Setting(String id, String label, String description, Function<Player, String> get, BiFunction<Player, String, String> set) {
    public static Setting toggle(String id, String label, String description, Function<Player, Boolean> get,
                                 BiFunction<Player, Boolean, String> set) {
        return new Setting(id, label, description, p -> String.valueOf(get.apply(p)),
                (p, v) -> v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false") ? set.apply(p, Boolean.parseBoolean(v)) : "true or false");
    }

    public static Setting text(String id, String label, String description, int maxLength, Function<Player, String> get,
                               BiFunction<Player, String, String> set) {
        return new Setting(id, label, description, get, (p, v) -> v.length() > maxLength ? "at most " + maxLength + " characters" : set.apply(p, v));
    }
}
