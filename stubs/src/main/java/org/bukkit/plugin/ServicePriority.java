/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.plugin;

public enum ServicePriority { Highest }
