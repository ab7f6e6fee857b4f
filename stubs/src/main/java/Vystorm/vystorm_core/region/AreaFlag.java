/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.region;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import standin.Chat;

/** A flag with one value for the one area of the stand-in world; tells the player on denial when asked. */
public final class AreaFlag {
    public enum Kind { PLAYER }

    private final AreaFlags flags;
    private final String id;
    private final String nameRef;

    AreaFlag(AreaFlags flags, String id, String nameRef) { this.flags = flags; this.id = id; this.nameRef = nameRef; }

    public boolean allowed(Player player, Location location) { return flags.value(id); }

    public boolean allowedOrTell(Player player, Location location) {
        boolean allowed = allowed(player, location);
        if (!allowed) Chat.show(player, net.kyori.adventure.text.Component.text("This area denies: "
                + Vystorm.vystorm_core.lang.Lang.resolve(nameRef, "en")));
        return allowed;
    }
}
