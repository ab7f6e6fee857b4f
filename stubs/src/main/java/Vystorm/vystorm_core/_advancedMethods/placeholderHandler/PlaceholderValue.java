/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.function.Function;
import org.bukkit.OfflinePlayer;

/** One value of a namespace, read for a viewer (or for nobody when global). */
public final class PlaceholderValue {
    final String id;
    final Function<OfflinePlayer, Object> read;

    private PlaceholderValue(String id, Function<OfflinePlayer, Object> read) { this.id = id; this.read = read; }

    public static PlaceholderValue viewer(String id, Function<OfflinePlayer, Object> read) { return new PlaceholderValue(id, read); }
    public static PlaceholderValue global(String id, java.util.function.Supplier<Object> read) { return new PlaceholderValue(id, viewer -> read.get()); }

    /** The stand-in resolves every value on the caller's thread and lists none, so both marks are dropped. */
    public PlaceholderValue asyncSafe() { return this; }
    public PlaceholderValue description(String description) { return this; }
}
