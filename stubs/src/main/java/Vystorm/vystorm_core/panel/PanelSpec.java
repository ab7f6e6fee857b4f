/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** A page: who may open it, its menu entry, the fallback for clients without panels and its render function. */
public record PanelSpec(String title, Predicate<Player> access, MenuCategory category, Material icon, String description,
                        Consumer<Player> fallback, Function<PanelContext, Panel> render) {
    public static Builder builder(String title) { return new Builder(title); }

    public static final class Builder {
        private final String title;
        private Predicate<Player> access = p -> true;
        private MenuCategory category;
        private Material icon;
        private String description;
        private Consumer<Player> fallback;
        private Function<PanelContext, Panel> render;

        Builder(String title) { this.title = title; }

        public Builder access(Predicate<Player> access) { this.access = access; return this; }
        public Builder menu(MenuCategory category, Material icon, String description) {
            this.category = category; this.icon = icon; this.description = description; return this;
        }
        public Builder fallback(Consumer<Player> fallback) { this.fallback = fallback; return this; }
        public Builder render(Function<PanelContext, Panel> render) { this.render = render; return this; }
        public PanelSpec build() { return new PanelSpec(title, access, category, icon, description, fallback, render); }
    }
}
