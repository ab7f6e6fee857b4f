/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.UUID;

public interface RankingSource {
    record Row(UUID uuid, String name, double value) { }

    List<Row> top(int limit);
    OptionalDouble value(UUID player);
    OptionalInt rank(UUID player);
}
