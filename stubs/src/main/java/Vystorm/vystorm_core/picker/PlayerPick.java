/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.picker;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.Result;
import org.bukkit.entity.Player;

/** A player picker: which players it offers, how many may be chosen and what a pick does. */
public final class PlayerPick {
    /** The chosen players, and the panel session the picker was opened from (may be null). */
    public record Picks(List<PickedPlayer> chosen, PanelSession session) { }

    String title;
    boolean includeSelf = true;
    BiPredicate<Player, PickedPlayer> filter = (viewer, picked) -> true;
    int max = 1;
    BiFunction<Player, Picks, Result> onPick = (viewer, picks) -> Result.ok();

    public static Builder builder(String title) { return new Builder(title); }

    public String title() { return title; }
    public boolean includeSelf() { return includeSelf; }
    public BiPredicate<Player, PickedPlayer> filter() { return filter; }
    public int max() { return max; }
    public BiFunction<Player, Picks, Result> onPick() { return onPick; }

    public static final class Builder {
        private final PlayerPick pick = new PlayerPick();

        Builder(String title) { pick.title = title; }

        /** The stand-in picker shows the title and the offered players only, none chosen beforehand. */
        public Builder subtitle(String subtitle) { return this; }
        public Builder includeSelf(boolean includeSelf) { pick.includeSelf = includeSelf; return this; }
        public Builder filter(BiPredicate<Player, PickedPlayer> filter) { pick.filter = filter; return this; }
        public Builder single() { pick.max = 1; return this; }
        public Builder multiple(int max) { pick.max = max; return this; }
        public Builder preselected(Set<java.util.UUID> preselected) { return this; }
        public Builder onPick(BiFunction<Player, Picks, Result> onPick) { pick.onPick = onPick; return this; }
        public PlayerPick build() { return pick; }
    }
}
