/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    Player getPlayer();
    boolean isOnline();
    boolean isOp();
    boolean hasPlayedBefore();
}
