/*
 * Publishes account balances as a "balance" ranking in the xpvault namespace of Vystorm's
 * placeholder registry. apply either registers the namespace with the ranking or removes just the
 * ranking. Balances answers top lists, values and ranks by fetching the current BalanceRanking
 * from its supplier on every call, and treats a null ranking as empty.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * Registers the {@code xpvault} placeholder family and its {@code balance} ranking into Vystorm's
 * {@link PlaceholderInterface}.
 */
final class XpVaultRankings {
    static final String BALANCE = "balance";

    private XpVaultRankings() {
    }

    /**
     * Registers or removes the ranking depending on {@code enabled}.
     *
     * <p>The ranking supplier is read at request time rather than captured here.
     */
    static void apply(Plugin owner, PlaceholderInterface registry, boolean enabled, Supplier<BalanceRanking> ranking, UnaryOperator<String> text) {
        if (!enabled) {
            // Disabling removes only the ranking and leaves the namespace in place; if the
            // namespace was never registered, nothing happens.
            registry.namespace("xpvault").ifPresent(ns -> ns.removeRanking(BALANCE));
            return;
        }
        // Label and description pass through text, so they are resolved from message keys once, at
        // the time of this call.
        registry.register(owner, "xpvault")
                .ranking(BALANCE,
                        RankingInfo.of(text.apply("rankings.balance.label"), text.apply("rankings.balance.description")),
                        new Balances(ranking));
    }

    /**
     * The balance ranking, reading the current ordering through {@link BalanceRanking}; rank 1 comes first.
     */
    record Balances(Supplier<BalanceRanking> ranking) implements RankingSource {
        @Override
        public List<Row> top(int limit) {
            // The supplier is read once per call, so all rows of one list come from the same
            // BalanceRanking object.
            BalanceRanking current = ranking.get();
            if (current == null) {
                return List.of();
            }
            // The capacity is capped at the ranking's size; a limit of 0 skips the loop and
            // returns an empty list.
            List<Row> rows = new ArrayList<>(Math.min(limit, current.size()));
            for (int rank = 1; rank <= limit; rank++) {
                BalanceRanking.Entry entry = current.at(rank);
                // A null entry ends the list early, so limit 10 over three entries gives three
                // rows.
                if (entry == null) {
                    break;
                }
                rows.add(new Row(entry.uuid(), entry.name(), entry.balance()));
            }
            return rows;
        }

        @Override
        public OptionalDouble value(UUID player) {
            BalanceRanking current = ranking.get();
            return current == null
                    ? OptionalDouble.empty()
                    : current.find(player).map(entry -> OptionalDouble.of(entry.balance())).orElse(OptionalDouble.empty());
        }

        @Override
        public OptionalInt rank(UUID player) {
            BalanceRanking current = ranking.get();
            return current == null
                    ? OptionalInt.empty()
                    : current.find(player).map(entry -> OptionalInt.of(entry.rank())).orElse(OptionalInt.empty());
        }
    }
}
