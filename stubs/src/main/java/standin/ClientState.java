/* Stand-in server (not a real game server): each player's client HUD elements and toasts, as a plug-in puts them. */
package standin;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import Vystorm.vystorm_core.web.ClientElement;
import Vystorm.vystorm_core.web.ClientUi;
import org.bukkit.entity.Player;

public final class ClientState implements ClientUi {
    /** The client's capability mask: panel (4), toast (8) and countdown bar (0x100); setting standin.client.capabilities. */
    private static final int CAPABILITIES = Integer.decode(System.getProperty("standin.client.capabilities", "0x10C"));
    private static final Map<UUID, Map<String, Shown>> elements = new ConcurrentHashMap<>();
    private static final Map<UUID, List<String>> toasts = new ConcurrentHashMap<>();

    public static int capabilities() { return CAPABILITIES; }

    /** An element as put, and when. */
    private record Shown(JsonObject json, long at) {
        /** As the client shows it: a bar's label gets its {time} filled from the countdown left. */
        String filled() {
            if (!json.has("label") || !json.has("remainingMs")) return json.toString();
            long left = Math.max(0, json.get("remainingMs").getAsLong() - (System.currentTimeMillis() - at));
            JsonObject shown = json.deepCopy();
            shown.addProperty("label", json.get("label").getAsString().replace("{time}", (left + 999) / 1000 + "s"));
            return shown.toString();
        }
    }

    private static Map<String, Shown> of(Player player) { return elements.computeIfAbsent(player.getUniqueId(), k -> new LinkedHashMap<>()); }

    @Override public boolean has(Player player, String id) { return of(player).containsKey(id); }
    @Override public boolean put(Player player, ClientElement element) { of(player).put(element.id(), new Shown(element.toJson(), System.currentTimeMillis())); return player.isOnline(); }
    @Override public boolean patch(Player player, ClientElement.Panel panel) { return has(player, panel.id()) && put(player, panel); }
    @Override public boolean remove(Player player, String id) { return of(player).remove(id) != null; }
    @Override public boolean available(Player player, int capability) { return player.isOnline() && (CAPABILITIES & capability) != 0; }
    @Override public boolean visible(Player player) { return player.isOnline(); }
    @Override public boolean toast(Player player, ClientElement.Toast toast) {
        if (!available(player, 8)) return false;
        List<String> last = toasts.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
        last.add(toast.toJson().toString());
        if (last.size() > 5) last.removeFirst();
        return true;
    }

    /** The HUD elements and last toasts of a player, one per line. */
    public static String describe(Player player) {
        StringBuilder out = new StringBuilder("HUD of ").append(player.getName()).append(':');
        of(player).forEach((id, shown) -> out.append("\n  ").append(id).append(' ').append(shown.filled()));
        toasts.getOrDefault(player.getUniqueId(), List.of()).forEach(t -> out.append("\n  toast ").append(t));
        return out.toString();
    }

    /** A quitting player's client forgets its elements. */
    public static void forget(Player player) { elements.remove(player.getUniqueId()); }
}
