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
                Open current = open.get(player.getUniqueId());
                if (current != null && current.owner() == owner && current.name().equals(name)) render(player, current);
            }
        };
    }

    private void render(Player player, Open page) {
        PanelContext context = new PanelContext() {
            @Override public Player player() { return player; }
            @Override public String text(String key, Object... placeholders) {
                return Lang.of(page.owner()).plain(player, key, placeholders);
            }
            @Override public PanelSession session() { return page.session(); }
        };
        open.put(player.getUniqueId(), new Open(page.owner(), page.name(), page.spec(), page.session(), page.spec().render().apply(context)));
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
