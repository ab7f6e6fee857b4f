/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.playermenu;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** One entry of the menu a viewer opens on another player. */
public record PlayerMenuEntry(String id, int priority, BiPredicate<Player, Player> visible,
                              BiFunction<Player, Player, ItemStack> icon, Click onClick) {
    @FunctionalInterface
    public interface Click {
        PlayerMenu.Result click(Player viewer, Player target, String clickType);
    }

    public static Builder builder(String id) { return new Builder(id); }

    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visible = (viewer, target) -> true;
        private BiFunction<Player, Player, ItemStack> icon;
        private Click onClick;

        Builder(String id) { this.id = id; }

        public Builder priority(int priority) { this.priority = priority; return this; }
        public Builder visibleWhen(BiPredicate<Player, Player> visible) { this.visible = visible; return this; }
        public Builder icon(BiFunction<Player, Player, ItemStack> icon) { this.icon = icon; return this; }
        public Builder onClick(Click onClick) { this.onClick = onClick; return this; }
        public PlayerMenuEntry build() { return new PlayerMenuEntry(id, priority, visible, icon, onClick); }
    }
}
