/* Stand-in server (not a real game server): messages for players who may be offline, shown at the next join. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import Vystorm.vystorm_core.lang.Lang;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Inbox {
    private static final Map<UUID, List<String>> waiting = new ConcurrentHashMap<>();

    private Inbox() { }

    public static void send(Plugin owner, UUID player, String key, Object... placeholders) {
        String text = Lang.of(owner).plain("en", key, placeholders);
        Player online = Bukkit.getPlayer(player);
        if (online != null) Bukkit.getServer().print(online.getName(), text);
        else waiting.computeIfAbsent(player, k -> new ArrayList<>()).add(text);
    }

    /** Shows what waited for a joining player. */
    public static void deliver(Player player) {
        List<String> lines = waiting.remove(player.getUniqueId());
        if (lines != null) lines.forEach(line -> Bukkit.getServer().print(player.getName(), "(inbox) " + line));
    }
}
