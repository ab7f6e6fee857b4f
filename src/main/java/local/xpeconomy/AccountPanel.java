/*
 * Builds one account page per player through the panel framework and handles its buttons and
 * forms. `render` reads the balance, goal, reward state, favorites and feature switches from the
 * `Account` the hosting plugin supplies, and attaches handlers that call back into this class.
 * Per-player state lives in the panel session, not in fields: a pending payment preview, the
 * cached ranking, a flag for an in-flight ranking request and the values of the inline request
 * form. Handlers change that session and call refresh, which runs `render` again from it. A
 * payment takes two steps: `pay` validates and stores a preview, and `confirmPay` checks
 * everything again before anything is transferred.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * One panel for the balance, the personal goal, rewards, payments, requests, the ranking and
 * links to further features.
 */
final class AccountPanel {
    /**
     * Name under which the page is registered and opened; `requestRanking` also uses it to refresh
     * the page for one player when the ranking arrives.
     */
    static final String NAME = "konto";

    /** Session key of the cached ranking; cleared by the refresh button. */
    static final String RANKING = "ranking";
    /** Whether the inline request form is expanded. */
    static final String REQ_OPEN = "req-open";
    /** UUID of the chosen request target, kept apart from the typed name. */
    static final String REQ_TARGET = "req-target";
    /** Target name typed into the request form. */
    static final String REQ_TARGET_NAME = "req-target-name";
    /**
     * Session key of the trimmed amount text typed into the request form; `keep` removes the key
     * when the field is empty.
     */
    static final String REQ_AMOUNT = "req-amount";
    /**
     * Session key of the trimmed purpose text, stored and removed the same way as the amount.
     */
    static final String REQ_PURPOSE = "req-purpose";
    /**
     * Button id of the entry that expands the inline request form.
     */
    static final String MORE_REQUEST = "more-request";

    /**
     * Which entries under "Others" are offered for one player: those whose permission the player
     * holds and whose feature is enabled.
     */
    static List<More> more(Predicate<String> hasPermission, Predicate<More> enabled) {
        // Walks the enum in declaration order, so the returned list, and with it the button row,
        // always follows that order; an empty list means no entry passed both tests.
        List<More> offered = new ArrayList<>();
        for (More feature : More.values()) {
            // The permission is tested first, and because of && the feature switch is only
            // consulted when the permission holds.
            if (hasPermission.test(feature.permission) && enabled.test(feature)) offered.add(feature);
        }
        return offered;
    }

    /**
     * Everything the panel needs from the hosting plugin.
     */
    interface Account {
        /**
         * Read once per render and again in pay and confirmPay, so each step works with the
         * balance of that moment.
         */
        long balance(Player player);

        /**
         * Upper bound for accepted payment amounts; its digit count also sets the maximum length
         * of the amount field.
         */
        long maxBalance();

        String formatPoints(String language, long points);

        /**
         * Every render passes true for the second argument.
         */
        RewardView rewardView(UUID player, boolean activate);

        /**
         * Number of entries shown on the first and only ranking page of the panel.
         */
        int topPageSize();

        /** Delivers the ranking to the callback; it may receive {@code null}. */
        void requestLeaderboard(Consumer<BalanceRanking> callback);

        boolean webAvailable();

        void openWeb(Player player, String subpath);

        void openServerSettings(Player player);

        /** Resolves a recipient by name. */
        OfflinePlayer resolveKnownPlayer(String name);

        /** Why the transfer cannot happen, or {@code null} when it can. */
        Component checkTransfer(Player sender, OfflinePlayer recipient, Long amount);

        /** Performs the transfer; returns the problem, or {@code null} on success. */
        Component transfer(Player sender, OfflinePlayer recipient, long amount);

        String errorText(String language, String key);

        String displayName(OfflinePlayer player);

        /** The personal goal, or {@code null} when none is set. */
        default PersonalEconomyPrefs.Goal goal(Player player) {
            return null;
        }

        /** Saved payees of the player. */
        default List<PersonalEconomyPrefs.Payee> favorites(Player player) {
            return List.of();
        }

        /** A player by id. */
        default OfflinePlayer player(UUID id) {
            return null;
        }

        /** Settings key of the HUD, or {@code null} when there is none. */
        default String hudSettingsKey() {
            return null;
        }

        // Entries under "Others"; by default none of them is enabled.

        default boolean featureEnabled(More feature) {
            // With this default every entry under "Others" stays hidden until the plugin overrides
            // it, whatever permissions the player holds.
            return false;
        }

        default void openFeature(Player player, More feature) {
        }

        /** Whether the payment form is shown; the balance stays either way. */
        default boolean paymentsEnabled() {
            return true;
        }

        /** Whether the ranking is shown in the panel. */
        default boolean leaderboardEnabled() {
            return true;
        }

        /** Whether the panel is accessible at all. */
        default boolean accountMenuEnabled() {
            return true;
        }

        // Inline request form.

        /** Whether the inline request form is offered. */
        default boolean requestFormEnabled() {
            // With this default false, the request button and the inline form never appear unless
            // the plugin overrides it.
            return false;
        }

        /** Whether the request target is chosen with a picker instead of typed. */
        default boolean playerPicker() {
            return false;
        }

        /** Whether the request section uses the list layout. */
        default boolean listLayout() {
            return false;
        }

        /** Opens the plugin's picker; returns the resulting response, or {@code null} when it is not
         *  offered. */
        default Result pickRequestTarget(PanelAction action) {
            return null;
        }

        /** Creates a payment request from the payee to the target. */
        default PaymentCommands.Outcome createRequest(Player payee, UUID targetId, String targetName,
                String amount, String purpose) {
            // Without an override every request fails with this error key, which sendRequest turns
            // into an error message while keeping the form filled in.
            return new PaymentCommands.Outcome(false, "requests.error.storage");
        }
    }

    /** Entries under "Others": button id, label key and required permission. */
    enum More {
        /**
         * Declaration order is the button order. Several entries share one permission, so holding
         * it can unlock more than one button.
         */
        TRANSFER("more-transfer", "account.transfer", "xpeconomy.pay"),
        REQUESTS("more-requests", "client.panel-more-requests", "xpeconomy.pay"),
        SETTINGS("payment-settings", "qol.settings", "xpeconomy.pay"),
        CHEQUES("issue-cheques", "qol.cheques", "xpeconomy.cheque"),
        BANKS("more-banks", "account.banks", "xpeconomy.bank"),
        FUNDS("more-funds", "account.fund", "xpeconomy.fund"),
        STANDING("more-standing", "account.standing", "xpeconomy.standing"),
        TERM("more-term", "account.term", "xpeconomy.term"),
        STATEMENT("more-statement", "statement.title", "xpeconomy.balance"),
        LEADERBOARD("more-leaderboard", "account.leaderboard", "xpeconomy.top");

        /**
         * Used as the button id; the label is a language key translated through ctx.text, and the
         * permission is checked in more() and again in openMore.
         */
        final String id;
        final String label;
        final String permission;

        More(String id, String label, String permission) {
            this.id = id;
            this.label = label;
            this.permission = permission;
        }
    }

    /**
     * Session key of the PendingPay preview; pay writes it, and render and confirmPay read it.
     */
    private static final String PENDING_PAY = "pending-pay";
    /**
     * 90 seconds: a preview created at time t is still valid at t + 90000 ms and counts as expired
     * one millisecond later, both in render and in confirmPay.
     */
    private static final long PENDING_PAY_MILLIS = 90_000L;

    /**
     * Used only to look up this plugin's Panels in panels().
     */
    private final Plugin owner;
    private final PanelsInterface panelsPart;
    private final Account plugin;
    private final Lang lang;

    AccountPanel(Plugin owner, PanelsInterface panelsPart, Account account, Lang lang) {
        this.panelsPart = panelsPart;
        this.owner = owner;
        this.plugin = account;
        this.lang = lang;
    }

    /**
     * Looked up again on every call rather than kept in a field.
     */
    private Panels panels() {
        return panelsPart.of(owner);
    }

    void register(AccountMenu fallback) {
        // Access needs both the balance permission and the plugin's menu switch; rendering is
        // handed to this class's render method.
        panels().register(NAME, PanelSpec.builder(lang.ref("menu.title"))
                .access(player -> player.hasPermission("xpeconomy.balance") && plugin.accountMenuEnabled())
                .menu(MenuCategory.ECONOMY, Material.EXPERIENCE_BOTTLE, lang.ref("menu.description"))
                .fallback(fallback::open)
                .render(this::render)
                .build());
    }

    void open(Player player) {
        panels().open(player, NAME);
    }

    /**
     * Builds the whole page from current data and session state on every call, adding sections in
     * a fixed order: balance, goal, reward, payment, "Others", request form, ranking, then the
     * footer buttons.
     */
    Panel render(PanelContext ctx) {
        Player player = ctx.player();
        long balance = plugin.balance(player);
        String language = lang.language(player);

        Panel root = Panel.page(ctx.text("menu.title"))
                .icon(Ui.item(Material.EXPERIENCE_BOTTLE))
                .size(Panel.Size.MEDIUM);

        // Balance, level and limit, followed by the progress towards the next level.
        long[] spread = BalanceRanking.levelProgress(balance);
        // The three entries of levelProgress are shown as level, progress and need. Math.max keeps
        // the bar maximum at least 1 while the label shows the raw need, so a need of 0 still
        // gives a bar from 0 to 1, labelled for example "0 / 0".
        root.child(Ui.section(ctx.text("client.panel-balance")).children(
                Ui.kv().keyWidth(90).row(ctx.text("client.panel-balance"), plugin.formatPoints(language, balance))
                        .row(ctx.text("client.panel-level"), Long.toString(spread[0]))
                        .row(ctx.text("client.panel-limit"), plugin.formatPoints(language, plugin.maxBalance())),
                Ui.progress(spread[1], Math.max(1, spread[2])).id("level-progress")
                        .label(spread[1] + " / " + spread[2])));

        // Personal goal, shown only when one is set.
        PersonalEconomyPrefs.Goal goal = plugin.goal(player);
        if (goal != null) {
            // Caps the bar at the target: a balance of 1500 against a target of 1000 gives 1000 /
            // 1000 instead of a value beyond the bar.
            long reached = Math.min(balance, goal.target());
            Ui.Section goalSection = Ui.section(ctx.text("client.panel-goal"))
                    .child(Ui.text(ctx.text("client.panel-goal-progress",
                            "label", goal.label().isBlank() ? ctx.text("client.panel-goal-default") : goal.label(),
                            "current", plugin.formatPoints(language, balance),
                            "target", plugin.formatPoints(language, goal.target()))))
                    .child(Ui.progress(reached, goal.target()).id("goal-progress")
                            .label(plugin.formatPoints(language, reached) + " / "
                                    + plugin.formatPoints(language, goal.target())));
            // The notify line only describes the goal's setting; nothing here sends a
            // notification.
            if (goal.notifyOnReach()) {
                goalSection.child(Ui.text(ctx.text("client.panel-goal-notify")));
            }
            root.child(goalSection);
        }

        // The reward section is always added, even when there is no reward; rewardSection then
        // picks a status text.
        RewardView reward = plugin.rewardView(player.getUniqueId(), true);
        root.child(rewardSection(ctx, reward, language));

        // Without the pay permission, or with payments switched off, neither preview nor form is
        // shown, while the balance section above stays.
        if (player.hasPermission("xpeconomy.pay") && plugin.paymentsEnabled()) {
            // Only pay and confirmPay write this key, and they always store a PendingPay.
            PendingPay pending = (PendingPay) ctx.session().get(PENDING_PAY);
            // A preview older than PENDING_PAY_MILLIS is dropped and the form is shown again.
            if (pending != null && System.currentTimeMillis() - pending.createdAt() > PENDING_PAY_MILLIS) {
                ctx.session().remove(PENDING_PAY);
                pending = null;
            }
            // A live preview replaces the payment form, so no second payment can be entered until
            // this one is confirmed, cancelled or expired.
            if (pending != null) {
                // The projection uses the balance stored with the preview, not the current one;
                // confirmPay compares the two before any transfer.
                XpPaymentPreview preview = XpPaymentPreview.of(pending.balance(), pending.amount());
                Ui.Section confirmSection = Ui.section(ctx.text("client.panel-pay-preview-title"))
                        .child(Ui.text(ctx.text("client.panel-pay-preview",
                                "amount", plugin.formatPoints(language, pending.amount()),
                                "player", pending.targetName(),
                                "current_level", preview.currentLevel(),
                                "projected_level", preview.projectedLevel(),
                                "current_balance", plugin.formatPoints(language, preview.before()),
                                "projected_balance", plugin.formatPoints(language, preview.after()))))
                        .child(Ui.progress(preview.projectedProgress(), Math.max(1, preview.projectedNeed()))
                                .id("pay-projected-level")
                                .label(preview.projectedProgress() + " / " + preview.projectedNeed()));
                // Confirming goes through confirmPay, which repeats every check instead of
                // trusting the preview.
                Ui.Button confirm = Ui.button("pay-confirm").label(ctx.text("client.panel-pay-confirm")).primary()
                        .onClick(this::confirmPay);
                Ui.Button cancel = Ui.button("pay-cancel").label(ctx.text("client.panel-pay-cancel")).ghost()
                        .onClick(a -> {
                            // Cancelling only drops the preview; nothing was transferred, so the
                            // form returns on the refresh that follows.
                            a.session().remove(PENDING_PAY);
                            a.refresh();
                            return Result.ok();
                        });
                confirmSection.child(Ui.buttons(confirm, cancel));
                root.child(confirmSection);
            } else {
                // The submitted values reach pay under the keys target, amount and favorite. The
                // amount field allows as many characters as the limit has digits, for example 7
                // for a limit of 1000000, and starts at 1.
                Ui.Form pay = Ui.form("pay", ctx.text("client.panel-pay-submit"))
                        .child(Ui.input("target", ctx.text("client.panel-pay-target"))
                                .chars(Ui.Chars.NAME).maxLength(16))
                        .child(Ui.input("amount", ctx.text("client.panel-pay-amount"))
                                .chars(Ui.Chars.INTEGER)
                                .maxLength(Long.toString(plugin.maxBalance()).length())
                                .value("1"));
                List<PersonalEconomyPrefs.Payee> favorites = plugin.favorites(player);
                // The favorites select is added only when the player has at least one saved payee.
                if (!favorites.isEmpty()) {
                    // The empty option is preselected and makes pay use the typed name; every
                    // other option carries the payee's UUID as a string.
                    Ui.Select favorite = Ui.select("favorite", ctx.text("client.panel-pay-favorite"))
                            .option("", ctx.text("client.panel-pay-favorite-none")).value("");
                    for (PersonalEconomyPrefs.Payee payee : favorites) {
                        favorite.option(payee.uuid().toString(), payee.name());
                    }
                    pay.child(favorite);
                }
                pay.onSubmit(this::pay);
                root.child(Ui.section(ctx.text("client.panel-pay")).child(pay));
            }
        }

        // Every entry whose switch is on and whose permission the player holds.
        List<More> more = more(player::hasPermission, plugin::featureEnabled);
        // Checked once here and reused for the button row and the form below, so both agree within
        // one render.
        boolean requestForm = requestOffered(player);
        // The "Others" section appears when at least one entry or the request form is offered;
        // otherwise it is left out entirely.
        if (!more.isEmpty() || requestForm) {
            List<Ui.Button> extras = new ArrayList<>();
            for (More feature : more) {
                extras.add(Ui.button(feature.id).label(ctx.text(feature.label))
                        .onClick(a -> openMore(a, feature)));
                // The request button follows the requests entry, or comes last when that entry is missing.
                if (feature == More.REQUESTS && requestForm) extras.add(requestButton(ctx));
            }
            // Example: with TRANSFER, REQUESTS and SETTINGS offered the row reads transfer,
            // requests, request form, settings; with only TRANSFER it reads transfer, request
            // form.
            if (requestForm && !more.contains(More.REQUESTS)) extras.add(requestButton(ctx));
            root.child(Ui.section(ctx.text("client.panel-more")).children(Ui.buttons(extras.toArray(Ui.Button[]::new)).wrap()));
        }

        // Shown only after the request button opened it.
        if (requestForm && Boolean.TRUE.equals(ctx.session().get(REQ_OPEN))) {
            // The session flag alone is not enough: once the form is switched off or the
            // permission is gone, requestForm is false and the form stays hidden.
            root.child(requestSection(ctx));
        }

        // First page of the ranking.
        if (player.hasPermission("xpeconomy.top") && plugin.leaderboardEnabled()) {
            // Needs both the top permission and the plugin's leaderboard switch.
            root.child(leaderboard(ctx, language));
        }

        // Server settings are shown only to players with the administrative permission.
        List<Ui.Button> footer = new ArrayList<>();
        // Drops the cached ranking and redraws the panel.
        footer.add(Ui.button("refresh").label(ctx.text("client.panel-refresh")).onClick(a -> {
            // This is also the only way from the panel to load a newer ranking, since leaderboard
            // requests one only while RANKING is absent.
            a.session().remove(RANKING);
            a.refresh();
            return Result.ok();
        }));
        if (plugin.webAvailable()) {
            footer.add(Ui.button("web").label(ctx.text("client.panel-web"))
                    .onClick(a -> {
                        // The web button always passes an empty subpath.
                        plugin.openWeb(a.player(), "");
                        return Result.ok();
                    }));
        }
        String hud = plugin.hudSettingsKey();
        if (hud != null) {
            // Shown only when the plugin names a HUD settings key.
            footer.add(Ui.button("hud-settings").label(ctx.text("client.panel-hud-settings"))
                    .openSettings(hud));
        }
        if (player.hasPermission("xpeconomy.admin")) {
            footer.add(Ui.button("settings").label(ctx.text("client.panel-settings"))
                    .openSettings("xpvaulteconomy:server"));
        }
        // The footer always holds at least the refresh button.
        return root.footer(footer.toArray(Ui.Button[]::new));
    }

    /**
     * Click handler shared by every entry under "Others"; the enum value tells which feature to
     * open.
     */
    Result openMore(PanelAction action, More feature) {
        Player player = action.player();
        // Checked again on click, as permission or switch may have changed while the panel was open.
        if (!player.hasPermission(feature.permission) || !plugin.featureEnabled(feature)) {
            return Result.error(lang.plain(player, "common.no-permission"));
        }
        // Closes this panel before the feature opens.
        action.closeAndThen(closed -> plugin.openFeature(closed, feature));
        // Returns ok as soon as closing is arranged; what openFeature does afterwards is not
        // reflected in this result.
        return Result.ok();
    }

    /** Whether the player may use the inline request form. */
    boolean requestOffered(Player player) {
        // Common gate for the request button, form, picker and sending; every request handler
        // calls it again on click.
        return player.hasPermission("xpeconomy.pay") && plugin.requestFormEnabled();
    }

    private Ui.Button requestButton(PanelContext ctx) {
        // The tooltip repeats the intro text that the form itself shows.
        return Ui.button(MORE_REQUEST).label(ctx.text("client.panel-more-request"))
                .tooltip(ctx.text("client.panel-request-intro"))
                .onClick(this::openRequest);
    }

    /**
     * Opens the request form in place.
     */
    Result openRequest(PanelAction action) {
        if (!requestOffered(action.player())) {
            return Result.error(lang.plain(action.player(), "common.no-permission"));
        }
        // Only sets the flag; render adds the form during the refresh that follows.
        action.session().put(REQ_OPEN, Boolean.TRUE);
        action.refresh();
        return Result.ok();
    }

    /**
     * Builds the form from session values, so anything typed earlier reappears after every
     * refresh.
     */
    private Ui.Section requestSection(PanelContext ctx) {
        PanelSession session = ctx.session();
        Ui.Section section = Ui.section(ctx.text("client.panel-request"));
        // Switches only the layout of this section; its content is the same either way.
        if (plugin.listLayout()) section.list();
        section.child(Ui.text(ctx.text("client.panel-request-intro")).style(Ui.TextStyle.MUTED));

        // The stored target name is shown either on the picker button or as the input's value.
        String typed = (String) session.get(REQ_TARGET_NAME);
        if (plugin.playerPicker()) {
            // The target is chosen with the plugin's picker.
            section.child(Ui.button("request-player")
                    .label(typed == null
                            ? ctx.text("client.panel-request-choose")
                            : ctx.text("client.panel-request-player-chosen", "player", typed))
                    .icon(Ui.item(Material.PLAYER_HEAD))
                    .tooltip(ctx.text("client.panel-request-player-hint"))
                    .onClick(this::pickRequestTarget));
        } else {
            // Each field is stored in the session on change, since a refresh rebuilds the panel.
            section.child(Ui.input("request-target", ctx.text("client.panel-request-player"))
                    .chars(Ui.Chars.NAME).maxLength(16).value(typed == null ? "" : typed)
                    .placeholder(ctx.text("client.panel-request-player-type"))
                    .onChange((a, value) -> keep(a, REQ_TARGET_NAME, value)));
        }
        // The amount stays text here; createRequest receives it unparsed.
        String amount = (String) session.get(REQ_AMOUNT);
        // Allows up to 10 digits, independent of maxBalance, unlike the payment form.
        section.child(Ui.input("request-amount", ctx.text("client.panel-request-amount"))
                .chars(Ui.Chars.INTEGER).maxLength(10).value(amount == null ? "" : amount)
                .onChange((a, value) -> keep(a, REQ_AMOUNT, value)));
        String purpose = (String) session.get(REQ_PURPOSE);
        section.child(Ui.input("request-purpose", ctx.text("client.panel-request-purpose"))
                .maxLength(80).value(purpose == null ? "" : purpose)
                .placeholder(ctx.text("client.panel-request-purpose-hint"))
                .tooltip(ctx.text("client.panel-request-purpose-hint"))
                .onChange((a, value) -> keep(a, REQ_PURPOSE, value)));
        // Sending goes through sendRequest, which reads the values from the session rather than
        // from the inputs.
        section.child(Ui.button("request-send").label(ctx.text("client.panel-request-send")).primary()
                .onClick(this::sendRequest));
        section.child(Ui.button("request-close").label(ctx.text("client.panel-request-close")).ghost()
                .onClick(a -> {
                    // Clears every form key including REQ_OPEN, so the form is hidden and starts
                    // empty the next time it opens.
                    clearRequest(a.session());
                    a.refresh();
                    return Result.ok();
                }));
        return section;
    }

    /** Stores a trimmed field value in the session, or removes it when empty; a typed name replaces a picked target. */
    private static Result keep(PanelAction action, String key, String value) {
        // Null and whitespace-only input both count as empty: "  abc " is stored as "abc", and "
        // " removes the key.
        String typed = value == null ? "" : value.trim();
        if (typed.isEmpty()) action.session().remove(key);
        else action.session().put(key, typed);
        // Any edit of the name, even clearing it, forgets a picked UUID, so sendRequest never
        // pairs a new name with an old id.
        if (key.equals(REQ_TARGET_NAME)) action.session().remove(REQ_TARGET);
        // The refresh after each change redraws the form with the stored values.
        action.refresh();
        return Result.ok();
    }

    private static void clearRequest(PanelSession session) {
        // Includes REQ_OPEN, so this both resets the fields and closes the form.
        for (String key : List.of(REQ_OPEN, REQ_TARGET, REQ_TARGET_NAME, REQ_AMOUNT, REQ_PURPOSE)) session.remove(key);
    }

    /**
     * Hands the choice of the request target to the plugin's picker.
     */
    Result pickRequestTarget(PanelAction action) {
        if (!requestOffered(action.player())) {
            return Result.error(lang.plain(action.player(), "common.no-permission"));
        }
        // What the picker does with the action is up to the plugin; a null result means no picker
        // is offered and becomes an error message.
        Result picked = plugin.pickRequestTarget(action);
        return picked != null ? picked
                : Result.error(lang.plain(action.player(), "client.panel-request-no-picker"));
    }

    /**
     * Reads the target, amount and purpose from the session, because the inputs store their values
     * there on every change.
     */
    Result sendRequest(PanelAction action) {
        Player payee = action.player();
        if (!requestOffered(payee)) return Result.error(lang.plain(payee, "common.no-permission"));
        PanelSession session = action.session();
        String name = (String) session.get(REQ_TARGET_NAME);
        String id = (String) session.get(REQ_TARGET);
        // Either a typed name or a picked id is enough to continue.
        if (name == null && id == null) {
            return Result.error(lang.plain(payee, "client.panel-request-missing-player"));
        }
        UUID target = null;
        // A stored id that is not a valid UUID leaves target null, and the request is then made
        // with the name alone.
        if (id != null) try { target = UUID.fromString(id); } catch (IllegalArgumentException ignored) {}
        // Amount and purpose are null when their fields were left empty; validating them is left
        // to createRequest.
        PaymentCommands.Outcome outcome = plugin.createRequest(payee, target, name,
                (String) session.get(REQ_AMOUNT), (String) session.get(REQ_PURPOSE));
        // The outcome's key and placeholders build the message for both success and failure.
        String message = lang.plain(payee, outcome.key(), outcome.placeholders());
        // On failure the session is kept, so the player can correct the form without typing
        // everything again.
        if (!outcome.ok()) return Result.error(message);
        // Only success clears and closes the form.
        clearRequest(session);
        action.refresh();
        return Result.ok(message);
    }

    private Ui.Section rewardSection(PanelContext ctx, RewardView reward, String language) {
        Ui.Section section = Ui.section(ctx.text("client.panel-reward"));
        // States that are not listed fall back to the status-none text.
        switch (reward.state()) {
            // The timer takes milliseconds: 45 seconds left of a 300-second interval become 45000
            // and 300000.
            case "active" -> section.children(
                    Ui.text(ctx.text("client.panel-reward-next",
                            "next_xp", XPVaultEconomy.formatReward(language, reward.nextXp()),
                            "streak", reward.streak())),
                    Ui.timer(reward.remainingSeconds() * 1000L, reward.intervalSeconds() * 1000L)
                            .id("reward-timer")
                            .bar());
            case "area" -> section.children(Ui.text(ctx.text("reward.status-area")));
            case "full" -> section.children(Ui.text(ctx.text("reward.status-full")));
            case "afk" -> section.children(Ui.text(ctx.text("reward.status-afk", "streak", reward.streak())));
            case "disabled" -> section.children(Ui.text(ctx.text("reward.status-disabled")));
            default -> section.children(Ui.text(ctx.text("reward.status-none")));
        }
        return section;
    }

    private Ui.Section leaderboard(PanelContext ctx, String language) {
        Ui.Section section = Ui.section(ctx.text("client.panel-top")).collapsible(false);
        // Cached in the session; absent on first view and after the refresh button.
        BalanceRanking ranking = (BalanceRanking) ctx.session().get(RANKING);
        if (ranking == null) {
            // Shows the loading text at once; the page is refreshed again when the callback stores
            // a ranking.
            requestRanking(ctx);
            return section.children(Ui.text(ctx.text("client.panel-top-loading")));
        }
        // The panel only ever shows page 1, sized by the plugin.
        BalanceRanking.Page page = ranking.page(1, plugin.topPageSize());
        UUID self = ctx.player().getUniqueId();
        // Row ids are "r" plus the rank; the viewer's own name is green, and the amount cell sorts
        // by the raw balance rather than the formatted text.
        section.child(Ui.table("top")
                .column("rank", ctx.text("client.panel-top-rank")).columnWidth(28).alignEnd()
                .column("name", ctx.text("client.panel-top-name"))
                .column("amount", ctx.text("client.panel-top-amount"))
                .alignEnd()
                .rows(page.entries(), entry -> Ui.row("r" + entry.rank())
                        .cell(Integer.toString(entry.rank()))
                        .cell(entry.uuid().equals(self)
                                ? Component.text(entry.name()).color(NamedTextColor.GREEN) : entry.name())
                        .cell(Ui.cell(plugin.formatPoints(language, entry.balance())).sort(entry.balance())))
                .empty(ctx.text("top.empty")));

        // When the viewer is not on the first page, a separate line gives their rank; when find
        // returns nothing, no line is added.
        boolean selfVisible = page.entries().stream().anyMatch(entry -> entry.uuid().equals(self));
        if (!selfVisible) {
            ranking.find(self).ifPresent(entry -> section.child(Ui.text(ctx.text("client.panel-top-own",
                    "rank", entry.rank(),
                    "amount", plugin.formatPoints(language, entry.balance())))));
        }
        return section;
    }

    private void requestRanking(PanelContext ctx) {
        // Keeps only one request in flight for this panel, without preventing further refreshes later.
        if (ctx.session().get("ranking-requested") != null) return;
        // Set before asking the plugin, so renders that happen before the answer arrives return
        // early above.
        ctx.session().put("ranking-requested", Boolean.TRUE);
        Player player = ctx.player();
        // Session and player are captured so the callback does not need ctx after this render.
        PanelSession session = ctx.session();
        plugin.requestLeaderboard(ranking -> {
            // Cleared first, even when no ranking arrived, so a later render may ask again.
            session.remove("ranking-requested");
            // Dropped when no ranking arrived or the player has left.
            if (ranking == null || !player.isOnline()) return;
            session.put(RANKING, ranking);
            // The refresh runs render again, and leaderboard now finds RANKING in the session.
            panels().refresh(player, NAME);
        });
    }

    /**
     * Reads only whole amounts from 1 up to the server limit; anything else gives {@code null}.
     */
    static Long amount(Object value, long maxAmount) {
        if (value instanceof Number number) {
            double raw = number.doubleValue();
            // Example with a limit of 1000: 3.0 gives 3; 2.5 gives null because rint(2.5) is 2.0;
            // 0 and 1001 give null.
            return raw == Math.rint(raw) && raw >= 1 && raw <= maxAmount ? number.longValue() : null;
        }
        if (value instanceof String text) {
            try {
                // Surrounding spaces are trimmed, so " 42 " gives 42; "4.2", an empty string or a
                // value too large for a long throws and gives null.
                long parsed = Long.parseLong(text.trim());
                return parsed >= 1 && parsed <= maxAmount ? parsed : null;
            } catch (NumberFormatException exception) {
                return null;
            }
        }
        // Any other type, including null, gives null.
        return null;
    }

    /**
     * First step of a payment: validates the form values and stores a preview, without moving any
     * points.
     */
    Result pay(PanelAction action, Map<String, Object> values) {
        Player sender = action.player();
        if (!sender.hasPermission("xpeconomy.pay")) {
            return Result.error(lang.plain(sender, "common.no-permission"));
        }
        // A missing target field becomes an empty string through getOrDefault.
        String targetName = String.valueOf(values.getOrDefault("target", "")).trim();
        Long amount = amount(values.get("amount"), plugin.maxBalance());
        OfflinePlayer target = null;
        String favorite = String.valueOf(values.getOrDefault("favorite", "")).trim();
        if (!favorite.isEmpty()) {
            try {
                UUID id = UUID.fromString(favorite);
                // The UUID is accepted only if it belongs to one of the sender's own saved payees;
                // otherwise target stays null and the typed name is tried.
                if (plugin.favorites(sender).stream().anyMatch(payee -> payee.uuid().equals(id))) {
                    target = plugin.player(id);
                }
            } catch (IllegalArgumentException ignored) {
                // A tampered identifier is treated like any other unavailable choice, not like a name.
            }
        }
        // The typed name is used only when no favorite resolved, so a chosen favorite wins when
        // both are filled in.
        if (target == null && !targetName.isEmpty()) target = plugin.resolveKnownPlayer(targetName);
        // checkTransfer receives the target and amount even when either is null, and supplies the
        // message for that case.
        Component rejected = plugin.checkTransfer(sender, target, amount);
        // The balance is compared only after checkTransfer has passed.
        if (rejected == null && plugin.balance(sender) < amount) {
            rejected = Component.text(plugin.errorText(lang.language(sender), "error.insufficient"));
        }
        if (rejected != null) {
            String reason = PlainTextComponentSerializer.plainText().serialize(rejected);
            // Without a recipient the error belongs to the target field.
            return target == null ? Result.fieldErrors(Map.of("target", reason)) : Result.error(reason);
        }

        // This balance snapshot is stored with the preview; confirmPay compares it with the
        // balance at confirmation time.
        long senderBalance = plugin.balance(sender);
        action.session().put(PENDING_PAY,
                new PendingPay(target.getUniqueId(), plugin.displayName(target), amount, senderBalance,
                        System.currentTimeMillis()));
        // The refresh makes render show the confirmation section instead of the form.
        action.refresh();
        // Computes the same projection the confirmation section shows, here for the returned
        // message.
        XpPaymentPreview projection = XpPaymentPreview.of(senderBalance, amount);
        return Result.ok(PlainTextComponentSerializer.plainText().serialize(lang.component(sender,
                "transfer.preview",
                "amount", plugin.formatPoints(lang.language(sender), amount),
                "player", plugin.displayName(target),
                "current_level", projection.currentLevel(),
                "projected_level", projection.projectedLevel(),
                "current_progress", projection.currentProgress(),
                "current_need", projection.currentNeed(),
                "projected_progress", projection.projectedProgress(),
                "projected_need", projection.projectedNeed())));
    }

    /**
     * Second step: transfers the previewed amount after repeating every check from pay.
     */
    Result confirmPay(PanelAction action) {
        Player sender = action.player();
        if (!sender.hasPermission("xpeconomy.pay")) {
            return Result.error(lang.plain(sender, "common.no-permission"));
        }
        PendingPay pending = (PendingPay) action.session().get(PENDING_PAY);
        // Same expiry rule as render; a missing or stale preview is removed, and the refresh shows
        // the form again.
        if (pending == null || System.currentTimeMillis() - pending.createdAt() > PENDING_PAY_MILLIS) {
            action.session().remove(PENDING_PAY);
            action.refresh();
            return Result.error(lang.plain(sender, "transfer.preview-expired"));
        }

        // The recipient is looked up again by the stored UUID, and permission, limits and balance
        // are checked again, because any of them may have changed since the preview.
        OfflinePlayer target = plugin.player(pending.target());
        Component rejected = plugin.checkTransfer(sender, target, pending.amount());
        long currentBalance = plugin.balance(sender);
        if (rejected == null && currentBalance < pending.amount()) {
            rejected = Component.text(plugin.errorText(lang.language(sender), "error.insufficient"));
        }
        if (rejected != null) {
            action.session().remove(PENDING_PAY);
            action.refresh();
            return Result.error(PlainTextComponentSerializer.plainText().serialize(rejected));
        }
        // Example: previewed at 500, now 450: a new preview with 450 and a fresh timestamp is
        // stored and an error returned without a transfer; the next click goes through if the
        // balance stays at 450.
        if (currentBalance != pending.balance()) {
            // The balance changed since the preview: the player sees the new result before confirming.
            action.session().put(PENDING_PAY,
                    new PendingPay(pending.target(), plugin.displayName(target), pending.amount(),
                            currentBalance, System.currentTimeMillis()));
            action.refresh();
            return Result.error(lang.plain(lang.language(sender), "transfer.preview-changed"));
        }

        Component rejectedByTransfer = plugin.transfer(sender, target, pending.amount());
        // The preview is removed whether the transfer succeeded or failed, so a failed transfer
        // needs a new pay.
        action.session().remove(PENDING_PAY);
        action.refresh();
        if (rejectedByTransfer != null) {
            return Result.error(PlainTextComponentSerializer.plainText().serialize(rejectedByTransfer));
        }
        return Result.ok(PlainTextComponentSerializer.plainText().serialize(lang.component(sender,
                "transfer.done",
                "amount", plugin.formatPoints(lang.language(sender), pending.amount()),
                "player", plugin.displayName(target))));
    }

    /**
     * One previewed payment: recipient id, display name at preview time, amount, the sender's
     * balance then, and the creation time in milliseconds used for expiry.
     */
    private record PendingPay(UUID target, String targetName, long amount, long balance, long createdAt) {
    }
}
