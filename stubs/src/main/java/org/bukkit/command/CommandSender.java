/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String node);
    String getName();
    void sendMessage(String message);
}
