/*
 * Registers one placeholder namespace for the plugin and fills it with viewer, player and global
 * values that are computed on each request through the Source callbacks. Values tied to an
 * optional feature first ask source.on and render an empty string when that feature is off. Each
 * description is looked up through the text function by key. The three entries built with
 * PlaceholderValue are marked asyncSafe and the rest are registered without it.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;

import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class XpVaultPlaceholders {
    static final String NAMESPACE = "xpvault";

    private XpVaultPlaceholders() {
    }

    /**
     * Source supplies every value, and text turns keys such as "placeholder.balance" into
     * description strings.
     */
    static PlaceholderNamespace register(PlaceholderInterface placeholders, Plugin plugin, Source source, UnaryOperator<String> text) {
        PlaceholderNamespace namespace = placeholders.register(plugin, NAMESPACE);
        namespace.add(PlaceholderValue.viewer("balance", source::balance)
                .asyncSafe()
                .description(text.apply("placeholder.balance")));
        namespace.value("balance_formatted", text.apply("placeholder.balance_formatted"),
                viewer -> source.formatted(viewer, source.balance(viewer)));
        namespace.add(PlaceholderValue.viewer("level", viewer -> BalanceRanking.levelForPoints(source.balance(viewer)))
                .asyncSafe()
                .description(text.apply("placeholder.level")));
        namespace.value("rank", text.apply("placeholder.rank"),
                viewer -> {
                    if (!source.on(Feature.LEADERBOARD)) return "";
                    BalanceRanking ranking = source.ranking();
                    // A null ranking or a viewer with no entry both give an empty string. The
                    // Object type witness lets the numeric rank and the "" fallback share one
                    // Optional type.
                    return ranking == null ? "" : ranking.find(viewer.getUniqueId()).<Object>map(BalanceRanking.Entry::rank).orElse("");
                });
        namespace.resolver("top", text.apply("placeholder.top"), "<place>_<name|balance>", context -> {
            if (!source.on(Feature.LEADERBOARD)) return "";
            // Following the pattern "<place>_<name|balance>", argument 0 is the place and argument
            // 1 the field, which defaults to "name" when absent.
            String field = context.argument(1, "name");
            // An unrecognised field returns null, unlike the disabled or missing cases, which
            // return "".
            if (!field.equalsIgnoreCase("name") && !field.equalsIgnoreCase("balance")) return null;
            BalanceRanking ranking = source.ranking();
            // The place defaults to 1. A place with no entry gives null and renders blank on the
            // next line.
            BalanceRanking.Entry entry = ranking == null ? null : ranking.at(context.intArgument(0, 1));
            if (entry == null) return "";
            return field.equalsIgnoreCase("name") ? entry.name() : entry.balance();
        });
        namespace.value("bank_total", text.apply("placeholder.bank_total"),
                viewer -> source.on(Feature.BANKS)
                        ? source.banks(viewer.getUniqueId()).stream().mapToLong(Long::longValue).sum()
                        : "");
        namespace.value("banks_count", text.apply("placeholder.banks_count"),
                viewer -> source.on(Feature.BANKS) ? source.banks(viewer.getUniqueId()).size() : "");
        namespace.player("goal_percent", text.apply("placeholder.goal_percent"), player -> {
            if (!source.on(Feature.SAVINGS_GOAL)) return "";
            int percent = source.goalPercent(player);
            // A negative percent renders as blank instead of a number.
            return percent < 0 ? "" : percent;
        });
        namespace.value("reward_streak", text.apply("placeholder.reward_streak"),
                viewer -> source.on(Feature.ONLINE_REWARDS)
                        ? source.reward(viewer.getUniqueId(), viewer.isOnline()).streak()
                        : "");
        namespace.value("reward_next_xp", text.apply("placeholder.reward_next_xp"),
                viewer -> source.on(Feature.ONLINE_REWARDS)
                        ? (long) Math.floor(source.reward(viewer.getUniqueId(), viewer.isOnline()).nextXp())
                        : "");
        namespace.value("reward_remaining", text.apply("placeholder.reward_remaining"),
                viewer -> source.on(Feature.ONLINE_REWARDS)
                        ? source.reward(viewer.getUniqueId(), viewer.isOnline()).remainingSeconds()
                        : "");
        namespace.add(PlaceholderValue.global("accounts", source::accounts)
                .asyncSafe()
                .description(text.apply("placeholder.accounts")));
        return namespace;
    }

    /**
     * Supplies live data for each placeholder. Nothing here caches results, so every method runs
     * on each lookup.
     */
    interface Source {
        boolean on(Feature feature);
        long balance(OfflinePlayer player);
        String formatted(OfflinePlayer player, long points);
        BalanceRanking ranking();
        /**
         * The listed amounts are summed for bank_total and counted for banks_count.
         */
        List<Long> banks(UUID playerId);
        int goalPercent(Player player);
        /**
         * Called once for each reward placeholder, with the viewer's current online state passed
         * along.
         */
        RewardView reward(UUID playerId, boolean online);
        int accounts();
    }
}
