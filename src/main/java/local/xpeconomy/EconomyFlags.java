/*
 * Gates online rewards and cheque redemption behind core area flags when the core supports them;
 * otherwise it returns NONE, whose default methods allow every action. register chooses the
 * variant once. Registered creates both flags when it is constructed and answers each check from
 * them.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Area flags for online rewards and cheques; NONE allows everything. */
interface EconomyFlags {
    default boolean onlineRewards(Player player) { return true; }
    default boolean redeemCheque(Player player, Location at) { return true; }

    EconomyFlags NONE = new EconomyFlags() {};

    static EconomyFlags register(boolean supported, API core, Plugin owner, Lang lang) {
        return supported ? new Registered(core, owner, lang) : NONE;
    }

    final class Registered implements EconomyFlags {
        private final AreaFlag onlineRewards;
        private final AreaFlag cheques;

        /**
         * Both flags are registered in the constructor, once per instance, under the ids
         * online-rewards and cheques.
         */
        private Registered(API core, Plugin owner, Lang lang) {
            AreaFlags flags = core.area().flags();
            onlineRewards = register(flags, owner, lang, "online-rewards");
            cheques = register(flags, owner, lang, "cheques");
        }

        private static AreaFlag register(AreaFlags flags, Plugin owner, Lang lang, String id) {
            // Message keys come from the id, so for cheques the name key is area-flag.cheques and
            // the description key is area-flag.cheques-desc.
            String base = "area-flag." + id;
            return flags.register(owner, id, AreaFlag.Kind.PLAYER, lang.ref(base), lang.ref(base + "-desc"));
        }

        @Override
        public boolean onlineRewards(Player player) {
            // Rewards are checked at the player's current location and use allowed, so a denial is
            // silent here, unlike the cheque check, which uses allowedOrTell.
            return onlineRewards.allowed(player, player.getLocation());
        }

        @Override
        public boolean redeemCheque(Player player, Location at) {
            return cheques.allowedOrTell(player, at);
        }
    }
}
