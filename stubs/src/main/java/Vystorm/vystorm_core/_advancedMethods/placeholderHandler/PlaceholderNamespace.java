/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** The values, resolvers and rankings of one namespace. */
public final class PlaceholderNamespace {
    /** The arguments after a resolver id, split on "_". */
    public record Arguments(String[] values) {
        public String argument(int index, String fallback) { return index < values.length ? values[index] : fallback; }
        public int intArgument(int index, int fallback) {
            try {
                return index < values.length ? Integer.parseInt(values[index]) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private final Map<String, PlaceholderValue> values = new ConcurrentHashMap<>();
    private final Map<String, Function<Arguments, Object>> resolvers = new ConcurrentHashMap<>();
    private final Map<String, RankingSource> rankings = new ConcurrentHashMap<>();

    public void add(PlaceholderValue value) { values.put(value.id, value); }

    public void value(String id, String description, Function<OfflinePlayer, Object> read) { add(PlaceholderValue.viewer(id, read)); }

    public void player(String id, String description, Function<Player, Object> read) {
        add(PlaceholderValue.viewer(id, viewer -> viewer.getPlayer() == null ? "" : read.apply(viewer.getPlayer())));
    }

    public void resolver(String id, String description, String usage, Function<Arguments, Object> read) { resolvers.put(id, read); }

    public RankingInfo ranking(String id, RankingInfo info, RankingSource source) {
        rankings.put(id, source);
        return info;
    }

    public void removeRanking(String id) { rankings.remove(id); }

    public RankingSource rankingSource(String id) { return rankings.get(id); }

    /** The value of one key for the viewer; null for an unknown key. */
    public Object resolve(String key, OfflinePlayer viewer) {
        PlaceholderValue value = values.get(key);
        if (value != null) return value.read.apply(viewer);
        for (Map.Entry<String, Function<Arguments, Object>> resolver : resolvers.entrySet()) {
            if (key.startsWith(resolver.getKey() + "_")) {
                String rest = key.substring(resolver.getKey().length() + 1);
                return resolver.getValue().apply(new Arguments(Arrays.stream(rest.split("_")).toArray(String[]::new)));
            }
        }
        return null;
    }
}
