/* Stand-in server (not a real game server): an open player picker per player, answered with the console verb pick. */
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class Pickers {
    private record Open(PlayerPick pick, PanelSession session, PickReturn back) { }

    private static final Map<UUID, Open> open = new ConcurrentHashMap<>();

    private Pickers() { }

    /** The online players the picker offers to the viewer. */
    private static List<PickedPlayer> offered(Player viewer, PlayerPick pick) {
        return Bukkit.getOnlinePlayers().stream()
                .filter(p -> pick.includeSelf() || !p.getUniqueId().equals(viewer.getUniqueId()))
                .map(p -> new PickedPlayer(p.getUniqueId(), p.getName()))
                .filter(p -> pick.filter().test(viewer, p)).toList();
    }

    public static void open(Player viewer, PlayerPick pick, PanelSession session, PickReturn back) {
        open.put(viewer.getUniqueId(), new Open(pick, session, back));
        Bukkit.getServer().print(viewer.getName(), "Pick a player (" + Vystorm.vystorm_core.lang.Lang.resolve(pick.title(), "en") + "): "
                + String.join(", ", offered(viewer, pick).stream().map(PickedPlayer::name).toList()));
    }

    /** Answers the open picker with comma-separated player names. */
    public static void pick(Player viewer, String names) {
        Open current = open.remove(viewer.getUniqueId());
        if (current == null) { Bukkit.getServer().print("server", "No picker open for " + viewer.getName()); return; }
        List<PickedPlayer> offered = offered(viewer, current.pick());
        List<PickedPlayer> chosen = offered.stream()
                .filter(p -> List.of(names.split(",")).stream().anyMatch(n -> n.trim().equalsIgnoreCase(p.name())))
                .limit(current.pick().max()).toList();
        var result = current.pick().onPick().apply(viewer, new PlayerPick.Picks(chosen, current.session()));
        if (!result.success() && result.message() != null) Bukkit.getServer().print(viewer.getName(), result.message());
        if (current.back() != null) current.back().onReturn().accept(viewer);
        // A picker opened from a panel returns to that panel, shown anew.
        var panels = Vystorm.vystorm_core.CoreApi.api().orElseThrow().gui().panels();
        if (current.session() != null && panels.open(viewer) != null) {
            panels.action(viewer).refresh();
            PanelScreen.print(viewer);
        }
    }
}
