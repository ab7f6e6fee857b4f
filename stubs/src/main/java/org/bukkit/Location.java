/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit;

public record Location(String world, double x, double y, double z) {
}
