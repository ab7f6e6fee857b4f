/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }
    /**
     * Replaces any server already set, whereas Bukkit's own setServer throws
     * UnsupportedOperationException once a server is set.
     */
    public static void setServer(Server running) { server = running; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static String getMotd() { return server.getMotd(); }
}
