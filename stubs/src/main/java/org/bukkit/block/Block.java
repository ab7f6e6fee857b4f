/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.block;

import org.bukkit.Location;

public interface Block {
    Location getLocation();
}
