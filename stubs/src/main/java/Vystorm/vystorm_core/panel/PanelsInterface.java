/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.panel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import Vystorm.vystorm_core.lang.Lang;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Pages per plug-in; an opened page is rendered for the player and kept with its session. */
public class PanelsInterface {
    /** The page a player has open. */
    public record Open(Plugin owner, String name, PanelSpec spec, PanelSession session, Panel rendered) { }

    private final Map<Plugin, Map<String, PanelSpec>> pages = new ConcurrentHashMap<>();
    private final Map<java.util.UUID, Open> open = new ConcurrentHashMap<>();
    /** The page each player's running render builds, and who asked for a refresh meanwhile. */
    private final Map<java.util.UUID, Open> rendering = new ConcurrentHashMap<>();
    private final java.util.Set<java.util.UUID> again = ConcurrentHashMap.newKeySet();

    /** Panels are off with -Dstandin.panels=false: then a plug-in cannot get its pages. */
    public Panels of(Plugin owner) {
        if (!Boolean.parseBoolean(System.getProperty("standin.panels", "true"))) throw new UnsupportedOperationException("panels are off");
        Map<String, PanelSpec> mine = pages.computeIfAbsent(owner, o -> new ConcurrentHashMap<>());
        return new Panels() {
            @Override public void register(String name, PanelSpec spec) { mine.put(name, spec); }
            @Override public void open(Player player, String name) {
                PanelSpec spec = mine.get(name);
                if (spec == null || !spec.access().test(player)) return;
                render(player, new Open(owner, name, spec, new PanelSession(), null));
                standin.PanelScreen.print(player);
            }
            @Override public void refresh(Player player, String name) {
                Open current = rendering.getOrDefault(player.getUniqueId(), open.get(player.getUniqueId()));
                if (current != null && current.owner() == owner && current.name().equals(name)) render(player, current);
            }
        };
    }

    /** A refresh asked while a render runs takes effect once that render is stored, as a client re-renders on an update. */
    private void render(Player player, Open page) {
        java.util.UUID id = player.getUniqueId();
        if (rendering.putIfAbsent(id, page) != null) { again.add(id); return; }
        PanelContext context = new PanelContext() {
            @Override public Player player() { return player; }
            @Override public String text(String key, Object... placeholders) {
                return Lang.of(page.owner()).plain(player, key, placeholders);
            }
            @Override public PanelSession session() { return page.session(); }
        };
        try {
            do open.put(id, new Open(page.owner(), page.name(), page.spec(), page.session(), page.spec().render().apply(context)));
            while (again.remove(id));
        } finally {
            rendering.remove(id);
        }
    }

    public Open open(Player player) { return open.get(player.getUniqueId()); }

    public void close(Player player) { open.remove(player.getUniqueId()); }

    /** The action a handler of the open page gets. */
    public PanelAction action(Player player) {
        Open page = open.get(player.getUniqueId());
        return new PanelAction() {
            @Override public Player player() { return player; }
            @Override public PanelSession session() { return page.session(); }
            @Override public void refresh() { if (open.get(player.getUniqueId()) == page) render(player, page); }
            @Override public void closeAndThen(Consumer<Player> next) { close(player); next.accept(player); }
        };
    }
}
