/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.command;

import org.bukkit.Bukkit;

/** The console: every permission, output printed as [console]. */
public final class ConsoleCommandSender implements CommandSender {
    @Override public boolean hasPermission(String node) { return true; }
    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { Bukkit.getServer().print("console", message); }
}
