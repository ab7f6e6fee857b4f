package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._uiMethods.settings.Setting;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.web.ClientElement;
import Vystorm.vystorm_core.web.ClientUi;
import Vystorm.vystorm_core.web.VystormClientReadyEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** Client surface of the economy: the account HUD panel anchored top-right, refreshed by a
 *  timer, a next-XP countdown bar on clients with the countdown capability, a reward toast
 *  and an incoming-payment toast. The HUD is a player preference ({@value #PREF_HUD},
 *  default on); turning it off removes the panel from the screen. */
final class EconomyClient implements Listener {

    /** Stable HUD element id; re-putting it replaces the panel in place. */
    static final String HUD = "account";

    /** Player-preference key for the HUD toggle. */
    static final String PREF_HUD = "client-hud";

    /** Settings-menu category: HUD and payment-toast toggles, reward-notice mode. */
    static final String SECTION = "client";

    /** Stable id of the next-XP countdown bar. */
    static final String BONUS = "bonus";

    /** Countdown drift tolerance: a re-put is skipped while the end time stays within it. */
    static final long BONUS_DRIFT_MS = 2000L;

    private final XPVaultEconomy plugin;
    private final API core;
    private final Lang lang;
    private final ClientUi ui;
    /** Last rendered HUD JSON per player: only changed panels are sent again. */
    private final Map<UUID, String> shown = new HashMap<>();

    /** Last pushed countdown bar per player: re-put only once it drifted past the tolerance. */
    private final Map<UUID, Bonus> bonus = new HashMap<>();

    EconomyClient(XPVaultEconomy plugin, API core, Lang lang) {
        this.plugin = plugin;
        this.core = core;
        this.lang = lang;
        // Resolved once per instance; every has, put, patch, remove and toast below goes through
        // this plugin-scoped handle.
        this.ui = core.web().clientUi().of(plugin.owner());
    }

    /** The settings-menu key of this plugin's HUD category. */
    String settingsKey() {
        // Locale.ROOT keeps the key independent of the server's default locale; a plugin named
        // "XPEco" gives "xpeco:client".
        return plugin.getName().toLowerCase(Locale.ROOT) + ':' + SECTION;
    }

    /** Capability gate for the countdown bar. */
    private boolean countdown(Player player) {
        // Only this one bit of the capability mask decides; any other bits are ignored.
        return (core.web().client().capabilities(player) & 0x100) != 0;
    }

    /** Registers the listener and runs the HUD tick once per second. */
    void start(TaskGroup timers) {
        Bukkit.getPluginManager().registerEvents(this, plugin.owner());
        // Delay and period are both 20, matching the once-per-second tick above.
        timers.timer(20L, 20L, this::tick);
    }

    /** The player-facing settings category: HUD and payment-toast toggles, reward-notice mode. */
    SettingsSection settingsSection() {
        return SettingsSection.player(
                SECTION,
                lang.ref("client.settings-title"),
                lang.ref("client.settings-description"),
                List.of(core.settings().prefs().toggle(plugin.owner(), PREF_HUD,
                        lang.ref("client.hud"),
                        lang.ref("client.hud-description"),
                        /* defaultEnabled */ true),
                        core.settings().prefs().toggle(plugin.owner(), "payment-toast",
                                lang.ref("client.payment-toast"),
                                lang.ref("client.payment-toast-description"),
                                /* defaultEnabled */ false),
                        // each, summary or silent, as notifyOnlineReward reads it.
                        Setting.text("reward-notices", lang.ref("client.reward-notices"),
                                lang.ref("client.reward-notices-description"), 7,
                                p -> core.settings().prefs().text(plugin.owner(), p, "reward-notices", "each"),
                                (p, mode) -> {
                                    if (!List.of("each", "summary", "silent").contains(mode))
                                        return lang.plain(p, "client.reward-notices-invalid");
                                    core.settings().prefs().setText(plugin.owner(), p, "reward-notices", mode);
                                    return null;
                                })));
    }

    private void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Runs for every online player each second; the JSON memo in update keeps unchanged
            // panels from being sent again.
            update(player);
        }
    }

    /** Forgets the player's memo and renders the HUD afresh once the client is ready. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onReady(VystormClientReadyEvent event) {
        // Dropping both memos makes update put the panel afresh instead of patching, and forces
        // the countdown bar to be put again.
        shown.remove(event.getPlayer().getUniqueId());
        bonus.remove(event.getPlayer().getUniqueId());
        update(event.getPlayer());
    }

    /** Drops the per-player client state on quit. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Without this the maps keep one entry per player ever seen, and a rejoin would compare
        // against the old JSON.
        shown.remove(event.getPlayer().getUniqueId());
        bonus.remove(event.getPlayer().getUniqueId());
    }

    /** Re-renders one player's HUD (with its countdown bar where supported), sending it only
     *  when the rendered JSON changed since the last send. A panel still on screen is updated
     *  in place via {@code patch}, otherwise it is put again. */
    void update(Player player) {
        UUID id = player.getUniqueId();
        // Only elements recorded as sent are removed, so a player who never had the HUD gets no
        // remove calls each tick.
        if (!wantsHud(player)) {
            if (shown.remove(id) != null) {
                ui.remove(player, HUD);
            }
            if (bonus.remove(id) != null) {
                ui.remove(player, BONUS);
            }
            return;
        }
        RewardView reward = plugin.rewardView(id, true);
        String language = lang.language(player);

        // The bar replaces the panel's reward line only once it was actually put.
        boolean bar = countdown(player) && "active".equals(reward.state())
                && updateBonus(player, reward, language);

        // Without a bar the reward line returns to the panel, so a stale bar goes.
        if (!bar && bonus.remove(id) != null) {
            // Removed from the memo before the call, so a failed remove is not retried.
            ui.remove(player, BONUS);
        }

        // The bar flag reflects a bar actually on screen, so the reward line is dropped only then.
        ClientElement.Panel element = hud(player, reward, language, bar);
        String json = element.toJson().toString();
        // A missing memo is null and never equal, so a first render always goes out.
        if (json.equals(shown.get(id))) {
            return;
        }
        // && binds tighter than ?:, so patch is used only when a send is recorded and the client
        // still holds the panel.
        boolean sent = shown.containsKey(id) && ui.has(player, HUD)
                ? ui.patch(player, element)
                : ui.put(player, element);
        if (sent) {
            // Memo is the exact JSON sent, compared verbatim on the next tick.
            shown.put(id, json);
        } else {
            // Not delivered: forget the memo so the next tick retries.
            shown.remove(id);
        }
    }

    /** The label and absolute end time of a pushed countdown bar. */
    record Bonus(String label, long end) {}

    /** Pushes the next-XP countdown bar unless the same label with an end time within the drift
     *  tolerance is already on screen. {@code true} once the bar is in place. */
    private boolean updateBonus(Player player, RewardView reward, String language) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        // Seconds to milliseconds; 45 s remaining gives 45000.
        long remaining = reward.remainingSeconds() * 1000L;
        // The label keeps a literal {time}, so it stays the same from tick to tick and only the
        // end time can move.
        Bonus wanted = new Bonus(lang.plain(language, "client.hud-bonus",
                "next_xp", XPVaultEconomy.formatReward(language, reward.nextXp()),
                // The live span is a placeholder the client fills in.
                "time", "{time}"), now + remaining);
        Bonus last = bonus.get(id);
        // End is now plus remaining, so it stays nearly constant as time passes; at now 10000 with
        // 45 s left it is 55000, and a tick at 11900 with 44 s left gives 55900, only 900 apart,
        // so no re-put.
        if (last != null && last.label().equals(wanted.label())
                && Math.abs(last.end() - wanted.end()) <= BONUS_DRIFT_MS
                // A bar that is no longer on screen must be put again.
                && ui.has(player, BONUS)) {
            return true;
        }
        // On a failed put nothing is memoed and false is returned, so the panel keeps its reward
        // line and the next tick tries again.
        if (!ui.put(player, bonusBar(wanted.label(), remaining, reward.intervalSeconds() * 1000L))) {
            return false;
        }
        // Recorded only after a successful put.
        bonus.put(id, wanted);
        return true;
    }

    /** The next-XP countdown bar: top-right, stacked directly under the account panel, with
     *  the label above a countdown in aqua. */
    static ClientElement.Bar bonusBar(String label, long remainingMs, long totalMs) {
        // Same anchor and offset as the panel, with order 11 after the panel's 10 and stacking on.
        // Math.max keeps the total at least the remaining time; 90000 ms left with a 60000 ms
        // interval gives a total of 90000.
        return ClientElement.bar(BONUS)
                .anchor(ClientElement.Anchor.TOP_RIGHT).offset(4, 52).order(11).stack(true)
                .width(120)
                .countdown(remainingMs, Math.max(remainingMs, totalMs))
                .color("#55FFFF")
                .label(label);
    }

    /** The HUD needs an online player with xpeconomy.balance, the panel capability and
     *  the client-hud preference (default on). */
    private boolean wantsHud(Player player) {
        // update removes whatever is shown as soon as any one of these fails.
        return player.isOnline()
                && player.hasPermission("xpeconomy.balance")
                && ui.available(player, 4)
                && core.settings().prefs().bool(plugin.owner(), player, PREF_HUD, true);
    }

    /** Renders the account HUD from the balance and the reward view. The reward line shows
     *  the next reward (active), the idle pause (afk) or that nothing is earnable; it is left
     *  out when rewards are disabled or while the {@code bonus} bar carries the countdown. */
    private ClientElement.Panel hud(Player player, RewardView reward, String language, boolean bar) {
        long balance = plugin.balance(player);
        // Any state other than the three named ones shows the "nothing earnable" line.
        String rewardLine = switch (reward.state()) {
            // Null while the bar is up, so the countdown is not shown twice.
            case "active" -> bar ? null : lang.plain(language, "client.hud-reward-active",
                    "next_xp", XPVaultEconomy.formatReward(language, reward.nextXp()),
                    "seconds", reward.remainingSeconds());
            case "afk" -> lang.plain(language, "reward.status-afk", "streak", reward.streak());
            case "disabled" -> null;
            default -> lang.plain(language, "client.hud-reward-none");
        };
        return hud(
                lang.plain(language, "client.hud-title"),
                lang.plain(language, "client.hud-balance",
                        "amount", plugin.formatPoints(language, balance)),
                lang.plain(language, "client.hud-level",
                        "level", BalanceRanking.levelForPoints(balance)),
                rewardLine,
                true);
    }

    /** The HUD shape itself: gold title with a bottle icon, the balance as the bold green line,
     *  the level in gray beneath, and an optional aqua reward line. */
    static ClientElement.Panel hud(String title, String balance, String level, String rewardLine, boolean stack) {
        ClientElement.Panel panel = ClientElement.panel(HUD)
                .anchor(ClientElement.Anchor.TOP_RIGHT).offset(4, 52).order(10)
                .icon(ClientElement.Icon.item("minecraft:experience_bottle"))
                .title(ClientElement.Text.of(title, "gold"))
                .line(ClientElement.Text.of(balance, "green").bold())
                .line(ClientElement.Text.of(level, "gray"));
        // With no reward line the panel has only the balance and level lines.
        if (rewardLine != null) {
            panel.line(ClientElement.Text.of(rewardLine, "aqua"));
        }
        if (stack) {
            panel.stack(true);
        }
        return panel;
    }

    /** True when the player's client can show toasts right now. */
    boolean toasts(Player player) {
        // Both checks must pass; a false result means callers send nothing.
        if (!ui.available(player, 8)) {
            return false;
        }
        return ui.visible(player);
    }

    /** Pushes the reward toast for one paid interval (points + current streak); a configured
     *  message, when given, is the toast's text. */
    boolean rewardToast(Player player, long paid, long streak, String nextXp, String message) {
        if (!toasts(player)) {
            return false;
        }
        String language = lang.language(player);
        // The language is resolved once and used for both title and text.
        return ui.toast(player, rewardToast(
                lang.plain(language, "client.reward-title", "xp", paid),
                message != null ? message : lang.plain(language, "client.reward-text",
                        "streak", streak, "next_xp", nextXp)));
    }

    /** The reward toast for one paid interval, built from already-localised text. */
    static ClientElement.Toast rewardToast(String title, String text) {
        return ClientElement.toast(ClientElement.Text.of(title, "green"))
                .text(text)
                .icon(ClientElement.Icon.item("minecraft:experience_bottle"))
                .style(ClientElement.Toast.Style.SUCCESS)
                .duration(4000);
    }

    /** Pushes an incoming-payment toast naming the payer and the amount. */
    boolean paymentToast(Player target, String payer, String amount) {
        if (!toasts(target)) {
            return false;
        }
        // Text is localised for the receiving player, not the payer.
        return ui.toast(target, paymentToast(
                lang.plain(target, "client.payment-title", "amount", amount),
                lang.plain(target, "client.payment-text", "player", payer)));
    }

    /** The incoming-payment toast: shows the amount and from-whom line. */
    static ClientElement.Toast paymentToast(String title, String text) {
        return ClientElement.toast(ClientElement.Text.of(title, "gold"))
                .text(text)
                .icon(ClientElement.Icon.item("minecraft:emerald"))
                .style(ClientElement.Toast.Style.INFO)
                .duration(6000);
    }
}
