/*
 * Describes settings in config.yml to a shared config editor so that they can be changed through
 * its interface. Each `Entry` pairs a config path with language keys for its label and
 * description, plus optional numeric bounds. `register` first registers the file with a reload
 * callback. It then labels every entry, adds bounds where present, offers a storage-type choice
 * and marks certain paths as needing a restart. `declareSwitches` separately registers one toggle
 * per `Feature` constant.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingPolicy;
import Vystorm.vystorm_core.lang.Lang;

import java.util.LinkedHashMap;
import java.util.List;

import org.bukkit.plugin.Plugin;

final class EconomyConfigEditor {
    /**
     * One editable setting. A NaN `min` marks a label-only entry without bounds. For example, key
     * "grace" yields "settings.grace" and "settings.grace-description".
     */
    record Entry(String path, String key, double min, double max, double step) {
        /**
         * Only `min` is tested, since `label` sets `min`, `max` and `step` to NaN together.
         */
        boolean ranged() {
            return !Double.isNaN(min);
        }
        String labelKey() {
            return "settings." + key;
        }
        String descriptionKey() {
            return "settings." + key + "-description";
        }
    }

    /**
     * Entries are registered in this list order. Ranges are (min, max, step): "growth" runs from 1
     * to 1.2 in steps of 0.001, and "banks-members" is capped by `BankLedger.MAX_MEMBERS`.
     */
    static final List<Entry> ENTRIES = List.of(
            range("economy.starting-balance", "starting-balance", 0, 10_000, 1),
            label("economy.currency-singular", "currency-singular"),
            label("economy.currency-plural", "currency-plural"),
            label("economy.away-summary", "away-summary"),
            label("online-rewards.enabled", "rewards-enabled"),
            range("online-rewards.base-xp", "base-xp", 0, 100, 0.1),
            range("online-rewards.growth-multiplier", "growth", 1, 1.2, 0.001),
            range("online-rewards.interval-seconds", "interval", 10, 3600, 1),
            range("online-rewards.afk.pause-after-seconds", "afk", 0, 86400, 1),
            range("online-rewards.reconnect-grace-minutes", "grace", 0, 1440, 1),
            range("online-rewards.check-interval-ticks", "check-interval", 1, 1200, 1),
            label("online-rewards.show-status-in-expbal", "show-status"),
            label("online-rewards.notifications.enabled", "notifications"),
            label("online-rewards.notifications.action-bar", "action-bar"),
            label("online-rewards.notifications.message", "message"),
            range("top.page-size", "top-page-size", 1, 50, 1),
            range("top.cache-seconds", "top-cache", 0, 3600, 1),
            label("banks.enabled", "banks-enabled"),
            range("banks.max-per-player", "banks-max", 0, 100, 1),
            range("banks.max-members", "banks-members", 0, BankLedger.MAX_MEMBERS, 1),
            label("banks.vault-api", "banks-vault-api"),
            label("standing-orders.enabled", "standing-enabled"),
            range("standing-orders.max-per-player", "standing-max", 0, 100, 1),
            range("standing-orders.minimum-interval-minutes", "standing-interval", 1, 525_600, 1),
            range("standing-orders.pause-after-failures", "standing-pause", 0, 100, 1)
    );

    private EconomyConfigEditor() {
    }

    private static Entry range(String path, String key, double min, double max, double step) {
        return new Entry(path, key, min, max, step);
    }

    private static Entry label(String path, String key) {
        // All three bounds are NaN, so `ranged()` is false and `register` makes no `range` call
        // for this path.
        return new Entry(path, key, Double.NaN, Double.NaN, Double.NaN);
    }

    static void register(ConfigEditorInterface config, Plugin plugin, Lang lang, Runnable reload) {
        config.register(plugin, "config.yml", reload);
        for (Entry entry : ENTRIES) {
            // Every entry gets a label and description, but bounds are added only for ranged
            // entries.
            config.label(plugin, entry.path(), lang.ref(entry.labelKey()), lang.ref(entry.descriptionKey()));
            if (entry.ranged()) config.range(plugin, entry.path(), entry.min(), entry.max(), entry.step());
        }
        // A `LinkedHashMap` keeps insertion order, so "yaml" is passed to `choices` before
        // "mysql".
        var storage = new LinkedHashMap<String, String>();
        storage.put("yaml", lang.ref("config-editor.storage-yaml"));
        storage.put("mysql", lang.ref("config-editor.storage-mysql"));
        config.choices(plugin, "storage.type", storage);
        // Each of these three paths is marked as taking effect only after a restart.
        for (String path : List.of("storage", "sync", "economy.maximum-balance")) {
            config.activation(plugin, path, SettingPolicy.Activation.RESTART);
        }
    }

    static void declareSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
        // Each `Feature` registers a toggle at its path, with restart activation added only when
        // `needsRestart()` is true.
        for (Feature feature : Feature.values()) {
            config.feature(plugin, feature.path, lang.ref(feature.label()), lang.ref(feature.description()));
            if (feature.needsRestart()) config.activation(plugin, feature.path, SettingPolicy.Activation.RESTART);
        }
    }
}
