/*
 * Reads and writes a player's saving goal and favorite payees through a PlayerPrefsInterface,
 * skipping or trimming malformed stored values instead of failing. The goal is kept under separate
 * number, text and boolean keys. Favorites live in one text value, one line per payee: the UUID, a
 * bar, then the unpadded URL-safe Base64 of the UTF-8 name. Every favorite change reads the list
 * with parseFavorites, edits a copy and writes the whole list back through encodeFavorites, so
 * both directions cap it at 20 entries, drop repeated UUIDs and reject blank names.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._uiMethods.settings.PlayerPrefsInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Bounded, corruption-tolerant player settings for XPEconomy goals and favorites. */
final class PersonalEconomyPrefs {
    static final String GOAL_TARGET = "saving-goal-target";
    static final String GOAL_LABEL = "saving-goal-label";
    static final String GOAL_NOTIFY = "saving-goal-notify";
    static final String GOAL_NOTIFIED_TARGET = "saving-goal-notified-target";
    static final String FAVORITES = "favorite-payees";
    static final int MAX_FAVORITES = 20;
    static final int MAX_GOAL_LABEL = 48;

    record Goal(long target, String label, boolean notifyOnReach) {}
    record Payee(UUID uuid, String name) {}

    private PersonalEconomyPrefs() {}

    static Goal goal(PlayerPrefsInterface prefs, Plugin plugin, Player player) {
        double rawTarget = prefs.number(plugin, player, GOAL_TARGET, 0.0);
        // Targets are stored as doubles, so NaN, infinities, values below 1 and values beyond the
        // long range all read as having no goal.
        if (!Double.isFinite(rawTarget) || rawTarget < 1.0 || rawTarget > Long.MAX_VALUE) return null;
        long target = (long) rawTarget;
        // Fractional targets are rejected: 12.5 casts to 12 and fails this comparison, while 12.0
        // passes.
        if (rawTarget != target) return null;
        // The label is only stripped when read; the length and control-character limits are
        // applied when setGoal writes it.
        String label = prefs.text(plugin, player, GOAL_LABEL, "").strip();
        return new Goal(target, label, prefs.bool(plugin, player, GOAL_NOTIFY, false));
    }

    static void setGoal(PlayerPrefsInterface prefs, Plugin plugin, Player player,
                        long target, String label) {
        prefs.setNumber(plugin, player, GOAL_TARGET, target);
        prefs.setText(plugin, player, GOAL_LABEL, cleanLabel(label));
        // A new goal resets the notified target to 0 so that a value recorded for an earlier goal
        // does not carry over; the notify flag is left unchanged.
        prefs.setNumber(plugin, player, GOAL_NOTIFIED_TARGET, 0.0);
    }

    /**
     * Unlike setGoal, this also removes the notify flag.
     */
    static void clearGoal(PlayerPrefsInterface prefs, Plugin plugin, Player player) {
        prefs.clear(plugin, player, GOAL_TARGET);
        prefs.clear(plugin, player, GOAL_LABEL);
        prefs.clear(plugin, player, GOAL_NOTIFY);
        prefs.clear(plugin, player, GOAL_NOTIFIED_TARGET);
    }

    static String cleanLabel(String raw) {
        if (raw == null) return "";
        StringBuilder clean = new StringBuilder(Math.min(raw.length(), MAX_GOAL_LABEL));
        // Control characters are skipped without counting toward the limit, so 60 printable
        // characters keep the first 48. Stripping happens after truncation, so leading spaces use
        // up the limit and the result can be shorter than 48.
        for (int i = 0; i < raw.length() && clean.length() < MAX_GOAL_LABEL; i++) {
            char c = raw.charAt(i);
            if (!Character.isISOControl(c)) clean.append(c);
        }
        return clean.toString().strip();
    }

    static List<Payee> favorites(PlayerPrefsInterface prefs, Plugin plugin, Player player) {
        return parseFavorites(prefs.text(plugin, player, FAVORITES, ""));
    }

    static boolean addFavorite(PlayerPrefsInterface prefs, Plugin plugin, Player player,
                               UUID uuid, String name) {
        String currentName = cleanPlayerName(name);
        // A blank name would not be encoded, so the favorite would be dropped, not saved.
        if (uuid == null || currentName.isBlank()) return false;
        List<Payee> payees = new ArrayList<>(favorites(prefs, plugin, player));
        // A payee already in the list gets its name refreshed in place and keeps its position,
        // even when the list is full.
        for (int i = 0; i < payees.size(); i++) {
            if (payees.get(i).uuid().equals(uuid)) {
                payees.set(i, new Payee(uuid, currentName));
                prefs.setText(plugin, player, FAVORITES, encodeFavorites(payees));
                return true;
            }
        }
        // Only new payees are refused once 20 are stored.
        if (payees.size() >= MAX_FAVORITES) return false;
        payees.add(new Payee(uuid, currentName));
        prefs.setText(plugin, player, FAVORITES, encodeFavorites(payees));
        return true;
    }

    static boolean removeFavorite(PlayerPrefsInterface prefs, Plugin plugin, Player player,
                                  UUID uuid) {
        List<Payee> payees = new ArrayList<>(favorites(prefs, plugin, player));
        // A null uuid matches no entry, so nothing is written and false is returned.
        boolean removed = payees.removeIf(payee -> payee.uuid().equals(uuid));
        if (removed) {
            prefs.setText(plugin, player, FAVORITES, encodeFavorites(payees));
        }
        return removed;
    }

    static void refreshFavoriteName(PlayerPrefsInterface prefs, Plugin plugin, Player owner,
                                    UUID uuid, String name) {
        if (uuid == null || name == null || name.isBlank()) return;
        List<Payee> payees = new ArrayList<>(favorites(prefs, plugin, owner));
        for (int i = 0; i < payees.size(); i++) {
            Payee payee = payees.get(i);
            // Storage is written only when the name actually differs, so repeated calls with an
            // unchanged name cost no write.
            if (payee.uuid().equals(uuid) && !payee.name().equals(name)) {
                payees.set(i, new Payee(uuid, cleanPlayerName(name)));
                prefs.setText(plugin, owner, FAVORITES, encodeFavorites(payees));
                return;
            }
        }
    }

    static String cleanPlayerName(String name) {
        if (name == null) return "";
        String clean = name.strip();
        // The 16-character cap counts UTF-16 chars.
        if (clean.length() > 16) clean = clean.substring(0, 16);
        return clean;
    }

    static List<Payee> parseFavorites(String encoded) {
        if (encoded == null || encoded.isBlank()) return List.of();
        List<Payee> result = new ArrayList<>();
        // Lines with no bar, or with the bar first, have no UUID part and are skipped.
        for (String line : encoded.split("\\n")) {
            if (result.size() >= MAX_FAVORITES) break;
            int separator = line.indexOf('|');
            if (separator <= 0) continue;
            try {
                // Both UUID.fromString and the Base64 decoder throw IllegalArgumentException on
                // malformed input, which the catch below absorbs.
                UUID uuid = UUID.fromString(line.substring(0, separator));
                String name = new String(
                        Base64.getUrlDecoder().decode(line.substring(separator + 1)),
                        StandardCharsets.UTF_8);
                // The first line for a UUID wins; later lines repeating it are dropped.
                if (name.isBlank() || name.length() > 16 || name.chars().anyMatch(Character::isISOControl)
                        || result.stream().anyMatch(payee -> payee.uuid().equals(uuid))) continue;
                result.add(new Payee(uuid, name));
            } catch (IllegalArgumentException ignored) {
                // A truncated or tampered preference entry is simply omitted.
            }
        }
        return List.copyOf(result);
    }

    static String encodeFavorites(List<Payee> payees) {
        StringBuilder out = new StringBuilder();
        Set<UUID> seen = new HashSet<>();
        int count = 0;
        for (Payee payee : payees) {
            // count covers only written entries, so skipped nulls and duplicates do not use up the
            // 20 slots.
            if (payee == null || payee.uuid() == null || count >= MAX_FAVORITES
                    || !seen.add(payee.uuid())) continue;
            String name = cleanPlayerName(payee.name());
            if (name.isBlank()) continue;
            if (!out.isEmpty()) out.append('\n');
            out.append(payee.uuid()).append('|')
                    .append(Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(name.getBytes(StandardCharsets.UTF_8)));
            count++;
        }
        return out.toString();
    }
}
