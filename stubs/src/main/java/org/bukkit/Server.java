/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.ServerPlayer;

/** The stand-in server: plug-ins, services, scheduler, the players it has seen and the output it prints. */
public final class Server {
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    private final Consumer<String> out;
    private final Thread mainThread = Thread.currentThread();

    public Server(Consumer<String> out) { this.out = out; }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Always this fixed text, whereas Bukkit returns the message of the day set in the server's
     * configuration.
     */
    public String getMotd() { return "A Minecraft Server"; }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(ServerPlayer::isOnline).toList();
    }

    public synchronized Player getPlayer(UUID id) {
        ServerPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public synchronized Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.isOnline() && p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        ServerPlayer known = players.get(id);
        return known != null ? known : new ServerPlayer(this, id, null);
    }

    /** The known player of this name, created (offline-mode UUID) when new. */
    public synchronized ServerPlayer player(String name) {
        for (ServerPlayer known : players.values()) if (known.getName().equalsIgnoreCase(name)) return known;
        ServerPlayer created = new ServerPlayer(this, ServerPlayer.offlineId(name), name);
        players.put(created.getUniqueId(), created);
        return created;
    }

    public synchronized List<ServerPlayer> knownPlayers() { return new ArrayList<>(players.values()); }

    /** Prints one line as [who] text. */
    public void print(String who, String text) {
        for (String line : text.split("\n")) out.accept("[" + who + "] " + line);
    }

    public Logger logger(String name) {
        Logger logger = Logger.getLogger(name + "@" + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) logger.removeHandler(old);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                String text = record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")");
                print("log", record.getLevel().getName().toLowerCase(Locale.ROOT) + " [" + name + "] " + text);
                if (record.getThrown() != null) record.getThrown().printStackTrace();
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }
}
