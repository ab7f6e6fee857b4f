/*
 * Reads the main configuration into an immutable record and parses amounts typed by players. Whole
 * numbers are clamped to fixed ranges, and doubles that are non-finite or too small fall back to
 * defaults. The legacy currency names and message are blanked to empty strings, and the legacy
 * currency names also set legacyGermanDefaults.
 */
package local.xpeconomy;

import java.math.BigDecimal;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/** Main configuration values read from the plugin config. */
record EconomySettings(long startingBalance, String currencySingular, String currencyPlural,
                       boolean onlineRewardsEnabled, double onlineRewardBaseXp,
                       double onlineRewardGrowthMultiplier, long onlineRewardIntervalMillis,
                       long onlineRewardGraceMillis, long onlineRewardCheckIntervalTicks,
                       boolean notificationsEnabled, boolean notificationsActionBar,
                       String notificationMessage, boolean showStatusInBalance, int topPageSize,
                       long topCacheMillis, boolean legacyGermanDefaults) {
    static final String LEGACY_SINGULAR = "XP-Punkt";
    static final String LEGACY_PLURAL = "XP-Punkte";
    static final String LEGACY_MESSAGE =
            "Zeitbonus: +{xp} XP | Serie: {streak} | Nächste Rate: {next_xp} XP";

    /**
     * maximumBalance caps the starting balance; all other limits are fixed here.
     */
    static EconomySettings read(ConfigurationSection configuration, long maximumBalance) {
        long interval = bounded(configuration.getLong("online-rewards.interval-seconds", 60L), 1L, 604800L);
        long grace = bounded(configuration.getLong("online-rewards.reconnect-grace-minutes", 30L), 0L, 43200L);
        String singular = trimmed(configuration.getString("economy.currency-singular"));
        String plural = trimmed(configuration.getString("economy.currency-plural"));
        // Either legacy name on its own sets the legacy flag, but each name is blanked only when
        // it matches its own legacy value.
        boolean legacy = singular.equals(LEGACY_SINGULAR) || plural.equals(LEGACY_PLURAL);
        return new EconomySettings(bounded(configuration.getLong("economy.starting-balance", 0L), 0L, maximumBalance),
                singular.equals(LEGACY_SINGULAR) ? "" : singular,
                plural.equals(LEGACY_PLURAL) ? "" : plural,
                configuration.getBoolean("online-rewards.enabled", true),
                finiteAtLeast(configuration.getDouble("online-rewards.base-xp", 2.0), 0.0, 2.0),
                finiteAtLeast(configuration.getDouble("online-rewards.growth-multiplier", 1.02), 1.0, 1.02),
                interval * 1000L, grace * 60_000L,
                bounded(configuration.getLong("online-rewards.check-interval-ticks", 20L), 1L, 72000L),
                configuration.getBoolean("online-rewards.notifications.enabled", true),
                configuration.getBoolean("online-rewards.notifications.action-bar", true),
                languageFileIfDefault(configuration.getString("online-rewards.notifications.message")),
                configuration.getBoolean("online-rewards.show-status-in-expbal", true),
                (int) bounded(configuration.getLong("top.page-size", 10L), 1L, 50L),
                bounded(configuration.getLong("top.cache-seconds", 30L), 0L, 3600L) * 1000L, legacy);
    }

    /**
     * Only the enabled switch, base XP, growth multiplier and interval are compared; grace and
     * check interval are ignored, and a null other always counts as different.
     */
    boolean rewardRulesDiffer(EconomySettings other) {
        return other == null || onlineRewardsEnabled != other.onlineRewardsEnabled
                || Double.compare(onlineRewardBaseXp, other.onlineRewardBaseXp) != 0
                || Double.compare(onlineRewardGrowthMultiplier, other.onlineRewardGrowthMultiplier) != 0
                || onlineRewardIntervalMillis != other.onlineRewardIntervalMillis;
    }

    /**
     * NaN and infinities fail the finite test; for example, a growth multiplier of 0.9 falls back
     * to 1.02.
     */
    static double finiteAtLeast(double value, double minimum, double fallback) {
        return Double.isFinite(value) && value >= minimum ? value : fallback;
    }

    /**
     * Clamps by applying the maximum first and the minimum last, so bounded(0, 1, 50) gives 1, and
     * a maximum below the minimum yields the minimum.
     */
    static long bounded(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private static String languageFileIfDefault(String value) {
        return value == null || value.isBlank() || value.equals(LEGACY_MESSAGE) ? "" : value;
    }

    /**
     * Returns null for anything unparsable, fractional or above maximumBalance. Zero is accepted.
     */
    static Long parseCommandAmount(String raw, long maximumBalance) {
        if (raw == null) return null;
        String value = raw.trim().toLowerCase(Locale.ROOT);
        long multiplier = 1L;
        if (value.endsWith("k")) multiplier = 1_000L;
        else if (value.endsWith("m")) multiplier = 1_000_000L;
        // With a k or m suffix, a comma acts as the decimal point, so 1,5k becomes 1.5 times 1000,
        // giving 1500.
        if (multiplier > 1L) value = value.substring(0, value.length() - 1).replace(',', '.');
        // Grouped numbers without a suffix lose their separators only when one separator is used
        // throughout, thanks to the backreference. For example, 1.234.567 becomes 1234567, while
        // 1.234,567 is left as is and then rejected.
        if (multiplier == 1L && value.matches("\\d{1,3}([., \\u00a0\\u202f])\\d{3}(?:\\1\\d{3})*")) {
            value = value.replaceAll("[., \\u00a0\\u202f]", "");
        }
        // Plain amounts allow at most 18 digits, so they fit in a long; suffixed amounts allow up
        // to 9 whole digits and 6 decimals.
        if (multiplier == 1L ? !value.matches("\\d{1,18}") : !value.matches("\\d{1,9}(\\.\\d{1,6})?")) return null;
        try {
            // longValueExact throws when a fraction remains, so 1.2345k (1234.5) is rejected,
            // while 0.0001m gives 100.
            long amount = new BigDecimal(value).multiply(BigDecimal.valueOf(multiplier)).longValueExact();
            return amount > maximumBalance ? null : amount;
        } catch (ArithmeticException notWhole) {
            return null;
        }
    }

    static Long parseTransferAmount(String raw, long maximumBalance) {
        Long amount = parseCommandAmount(raw, maximumBalance);
        // Transfers also reject zero, on top of every rule of parseCommandAmount.
        return amount == null || amount == 0L ? null : amount;
    }
}
