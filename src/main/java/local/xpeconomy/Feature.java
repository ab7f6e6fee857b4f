package local.xpeconomy;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/// A top-level feature switch, read from its config path. Every switch is
/// **enabled by default**: a missing entry counts as on.
enum Feature {
    // ── Online rewards ─────────────────────────────────────────────────────
    ONLINE_REWARDS("online-rewards.enabled"),
    /// Requires [#ONLINE_REWARDS].
    REWARD_NOTIFICATIONS("online-rewards.notifications.enabled"),
    /// Requires [#ONLINE_REWARDS].
    REWARD_STATUS("online-rewards.show-status-in-expbal"),
    /// Requires [#ONLINE_REWARDS].
    AFK_PAUSE("online-rewards.afk.enabled"),

    // ── Payments ───────────────────────────────────────────────────────────
    PAYMENTS("payments.enabled"),
    REQUESTS("requests.enabled"),
    LIMITS("limits.enabled"),
    HISTORY("history.enabled"),
    PRIVACY("privacy.enabled"),
    STATEMENTS("statements.enabled"),
    SAVINGS_GOAL("savings-goal.enabled"),

    // ── Cheques ────────────────────────────────────────────────────────────
    CHEQUES("cheques.enabled"),

    // ── Bank accounts ──────────────────────────────────────────────────────
    BANKS("banks.enabled"),
    /// Creating banks and depositing into them.
    BANK_DEPOSITS("banks.deposits.enabled"),

    // ── Scheduled orders ───────────────────────────────────────────────────
    STANDING_ORDERS("standing-orders.enabled"),

    // ── Term deposits and funds ────────────────────────────────────────────
    TERM_DEPOSITS("term-deposits.enabled"),
    FUNDS("funds.enabled"),

    // ── Economy surfaces ───────────────────────────────────────────────────
    LEADERBOARD("top.enabled"),
    /// The balance ranking offered to the core's placeholders.
    RANKINGS("rankings.enabled"),
    ACCOUNT_MENU("account-menu.enabled"),
    AWAY_SUMMARY("economy.away-summary"),
    PLAYER_MENU("player-menu.enabled"),
    /// The economy web interface.
    WEB("web.enabled"),
    /// The tutorial; changing this switch needs a restart ([#needsRestart]).
    TUTORIAL("tutorial.enabled");

    /**
     * The config key read by Switches.read.
     */
    final String path;

    Feature(String path) {
        this.path = path;
    }

    /// Lang key of the switch description.
    String description() {
        // Derived from the constant name, so renaming a constant changes its lang keys. For
        // example, AFK_PAUSE gives "switches.afk-pause".
        return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /// Lang key of the switch display name.
    String label() {
        return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /// Whether toggling this switch only takes effect after a restart — true
    /// only for [#TUTORIAL].
    boolean needsRestart() {
        return this == TUTORIAL;
    }

    /// The switch this feature depends on, or null: a feature is off while
    /// its prerequisite is off.
    Feature needs() {
        // Only the three reward sub-features have a prerequisite, and ONLINE_REWARDS has none, so
        // there are no dependency chains or cycles.
        return switch (this) {
            case REWARD_NOTIFICATIONS, REWARD_STATUS, AFK_PAUSE -> ONLINE_REWARDS;
            default -> null;
        };
    }

    /// Switch states read from config; missing switches default to on.
    static final class Switches {
        /**
         * Only switched-off features are stored, so any feature absent from the set is on.
         */
        private final Set<Feature> off = EnumSet.noneOf(Feature.class);

        static Switches read(ConfigurationSection config) {
            Switches switches = new Switches();
            // A null section leaves every switch on.
            if (config != null) {
                for (Feature feature : Feature.values()) {
                    if (!config.getBoolean(feature.path, true)) {
                        switches.off.add(feature);
                    }
                }
            }
            return switches;
        }

        /// Everything on except the listed switches.
        static Switches without(Feature... off) {
            Switches switches = new Switches();
            switches.off.addAll(List.of(off));
            return switches;
        }

        boolean on(Feature feature) {
            if (off.contains(feature)) {
                return false;
            }
            Feature needed = feature.needs();
            // A switch is on only if neither it nor its prerequisite is off. AFK_PAUSE set true
            // stays off while ONLINE_REWARDS is false.
            return needed == null || on(needed);
        }

        /// The switches the config holds off, ignoring dependencies between
        /// features.
        Set<Feature> off() {
            // Returns a copy, so changes by callers never alter these switches.
            return off.isEmpty() ? EnumSet.noneOf(Feature.class)
                : EnumSet.copyOf(off);
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hash use only the stored off set, not the effective on state after
            // dependencies.
            return other instanceof Switches s && s.off.equals(off);
        }

        @Override
        public int hashCode() {
            return off.hashCode();
        }
    }
}
