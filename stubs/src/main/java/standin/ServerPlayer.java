/* Stand-in server (not a real game server): a player as the stand-in server keeps it. */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.persistence.PersistentDataContainer;

/** Live experience follows the game's rules: level, the bar's fraction and the total points. */
public final class ServerPlayer implements Player {
    private final transient Server server;
    private final UUID id;
    private final String name;
    private boolean online;
    private boolean op;
    private boolean playedBefore;
    private boolean sneaking;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private int level;
    private float exp;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location = new Location("world", 0, 64, 0);

    public ServerPlayer(Server server, UUID id, String name) { this.server = server; this.id = id; this.name = name; }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Points needed to go from this level to the next, as the game computes them. */
    public static int expToLevel(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    /** Sets level and bar from total points, as the game does when it sets experience. */
    public void setPoints(int points) {
        int left = Math.max(0, points);
        int newLevel = 0;
        while (left >= expToLevel(newLevel)) left -= expToLevel(newLevel++);
        level = newLevel;
        exp = (float) left / expToLevel(newLevel);
    }

    /** Total points from level and bar. */
    public long points() {
        long points = 0;
        for (int l = 0; l < level; l++) points += expToLevel(l);
        return points + Math.round(exp * expToLevel(level));
    }

    public void setOnline(boolean online) { this.online = online; if (!online) playedBefore = true; }
    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String node, boolean value) { permissions.put(node, value); }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public void setLocation(Location location) { this.location = location; }
    public Map<String, Boolean> permissions() { return permissions; }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        Permission declared = Bukkit.getPluginManager().getPermission(node);
        return declared != null ? declared.getDefault().getValue(op) : op;
    }
    @Override public void sendMessage(String message) { server.print(name, message); }
    /**
     * Returns the stored Location object itself, so a caller that changes it moves this player,
     * while Bukkit gives a new copy on each call.
     */
    @Override public Location getLocation() { return location; }
    @Override public PlayerInventory getInventory() { return inventory; }
    /**
     * Does nothing in this stub, unlike Bukkit, which plays the sound for the player at the given
     * location, volume and pitch.
     */
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    @Override public int getExpToLevel() { return expToLevel(level); }
    /** The game's score counter; nothing here shows it. */
    @Override public void setTotalExperience(int total) { }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
}
