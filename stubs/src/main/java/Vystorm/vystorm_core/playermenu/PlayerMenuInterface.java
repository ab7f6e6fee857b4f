/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.playermenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The entries plug-ins add to the player menu, by priority. */
public class PlayerMenuInterface {
    private record Registered(JavaPlugin owner, PlayerMenuEntry entry) { }

    private final List<Registered> entries = new ArrayList<>();

    public synchronized void register(JavaPlugin owner, PlayerMenuEntry entry) {
        entries.removeIf(r -> r.owner() == owner && r.entry().id().equals(entry.id()));
        entries.add(new Registered(owner, entry));
    }

    /** The entries the viewer sees for the target, highest priority first. */
    public synchronized List<PlayerMenuEntry> visible(Player viewer, Player target) {
        return entries.stream().filter(r -> r.owner().isEnabled() && r.entry().visible().test(viewer, target))
                .map(Registered::entry).sorted(Comparator.comparingInt(PlayerMenuEntry::priority).reversed()).toList();
    }
}
