/*
 * Builds the player-facing account dialogs: the main account menu registered with the core GUI, a
 * point request form, a paged balance leaderboard and a two-step transfer made of an input form
 * and a confirmation. Each dialog is rebuilt from scratch whenever it opens. Button callbacks
 * reopen one of these dialogs and pass along the typed values, a chosen player's UUID and any
 * error or notice, so no state is kept between dialogs except what travels in method arguments
 * captured by the lambdas. Permissions and feature flags decide which buttons appear, and they are
 * checked again when a sub-dialog opens and when a transfer is confirmed. Every dialog stays valid
 * only while the player is online and the owning plugin is enabled.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * User-facing account menu dialog: balance, payments, requests, leaderboard and statement
 * controls.
 */
final class AccountMenu {
    /**
     * Key under which the menu is registered with the core GUI; register uses it both for the
     * registration and for the required permission.
     */
    static final String MENU_KEY = "konto";
    /**
     * Settings key handed to the admin-only settings shortcut button in the main menu.
     */
    static final String SETTINGS_KEY = "xpvaulteconomy:server";

    private final XPVaultEconomy plugin;
    private final API core;
    private final Lang lang;

    /**
     * The language helper is read from the plugin once here and reused by every dialog.
     */
    AccountMenu(XPVaultEconomy plugin, API core) {
        this.plugin = plugin;
        this.core = core;
        this.lang = plugin.lang();
    }

    /**
     * The visibility predicate needs both the balance permission and the ACCOUNT_MENU feature, and
     * open(Player) is the handler. The required permission is also declared separately with the
     * same key.
     */
    void register() {
        core.gui().registerMenu(plugin.owner(), MENU_KEY,
                lang.ref("menu.title"), Material.EXPERIENCE_BOTTLE,
                player -> player.hasPermission("xpeconomy.balance")
                        && XPVaultEconomy.enabled(plugin, Feature.ACCOUNT_MENU),
                this::open, MenuCategory.ECONOMY.group(), lang.ref("menu.description"));
        core.gui().menuRequiredPermission(plugin.owner(), MENU_KEY, "xpeconomy.balance");
    }

    void open(Player player) {
        open(player, null);
    }

    /**
     * The notice is a result or denial message from a sub-dialog and is shown as the first body
     * line. The permission is checked again here because buttons from earlier dialogs can reach
     * this method after permissions have changed.
     */
    private void open(Player player, Component notice) {
        if (!player.hasPermission("xpeconomy.balance")) {
            lang.send(player, "common.no-permission");
            return;
        }
        // Body order is: optional notice, balance, online reward status, balance limit, and the
        // savings goal only when that feature is enabled.
        List<DialogBody> body = new ArrayList<>();
        if (notice != null) body.add(DialogBody.plainMessage(notice));
        body.add(DialogBody.plainMessage(lang.component(player, "account.balance",
                "amount", plugin.formatPoints(player, plugin.balance(player)))));
        body.add(DialogBody.plainMessage(plugin.onlineRewardStatus(player, player)));
        body.add(DialogBody.plainMessage(lang.component(player,
                "account.info", "limit", plugin.formatPoints(player, plugin.maxBalance()))));
        if (XPVaultEconomy.enabled(plugin, Feature.SAVINGS_GOAL)) {
            body.add(DialogBody.plainMessage(plugin.savingGoalStatus(player)));
        }
        List<DialogButton> buttons = new ArrayList<>();
        // Each button needs its own permission and feature flag together. Transfer opens with
        // empty target and amount fields.
        if (player.hasPermission("xpeconomy.pay") && XPVaultEconomy.enabled(plugin, Feature.PAYMENTS)) {
            buttons.add(new DialogButton(lang.component(player, "account.transfer"),
                    lang.component(player, "account.transfer-hover"),
                    (p, response) -> openTransfer(p, "", "", null)));
        }
        // The requests list only needs REQUESTS. The request form below also needs PAYMENTS.
        if (player.hasPermission("xpeconomy.pay") && XPVaultEconomy.enabled(plugin, Feature.REQUESTS)) {
            buttons.add(new DialogButton(lang.component(player, "client.panel-more-requests"),
                    (p, r) -> plugin.dispatch(p, "economy", "requests")));
        }
        // Payment settings appear when either LIMITS or REQUESTS is enabled, so one enabled
        // feature is enough.
        if (player.hasPermission("xpeconomy.pay")
                && (XPVaultEconomy.enabled(plugin, Feature.LIMITS) || XPVaultEconomy.enabled(plugin, Feature.REQUESTS))) {
            buttons.add(new DialogButton(lang.component(player, "qol.settings"),
                    (p, r) -> plugin.openPaymentSettings(p)));
        }
        if (player.hasPermission("xpeconomy.cheque") && XPVaultEconomy.enabled(plugin, Feature.CHEQUES)) {
            buttons.add(new DialogButton(lang.component(player, "qol.cheques"),
                    (p, r) -> plugin.dispatch(p, "economy", "cheque")));
        }
        // Shares its gate with openRequestForm, so the button is shown under exactly the
        // conditions the form accepts.
        if (requestFormOffered(player)) {
            buttons.add(new DialogButton(lang.component(player, "account.request"),
                    lang.component(player, "account.request-hover"),
                    (p, response) -> openRequestForm(p, null, "", "", "", null)));
        }
        if (player.hasPermission("xpeconomy.top") && XPVaultEconomy.enabled(plugin, Feature.LEADERBOARD)) {
            buttons.add(new DialogButton(lang.component(player, "account.leaderboard"),
                    lang.component(player, "account.leaderboard-hover"),
                    (p, response) -> openLeaderboard(p, 1)));
        }
        if (player.hasPermission("xpeconomy.bank") && plugin.banksEnabled()) {
            buttons.add(new DialogButton(lang.component(player, "account.banks"),
                    lang.component(player, "account.banks-hover"),
                    (p, response) -> plugin.openBanks(p)));
        }
        if (player.hasPermission("xpeconomy.standing") && plugin.standingOrdersEnabled()) {
            buttons.add(new DialogButton(lang.component(player, "account.standing"),
                    lang.component(player, "account.standing-hover"),
                    (p, response) -> plugin.openStandingOrders(p)));
        }
        if (player.hasPermission("xpeconomy.fund") && plugin.fundsEnabled()) {
            buttons.add(new DialogButton(lang.component(player, "account.fund"),
                    lang.component(player, "account.fund-hover"),
                    (p, response) -> plugin.openFunds(p)));
        }
        if (player.hasPermission("xpeconomy.term") && plugin.termDepositsEnabled()) {
            buttons.add(new DialogButton(lang.component(player, "account.term"),
                    lang.component(player, "account.term-hover"),
                    (p, response) -> plugin.openTermDeposits(p)));
        }
        if (XPVaultEconomy.enabled(plugin, Feature.STATEMENTS)) {
            buttons.add(new DialogButton(lang.component(player, "statement.title"),
                    (p, response) -> plugin.openStatement(p)));
        }
        // Refresh is always present and calls the one-argument open, which drops any notice shown
        // now.
        buttons.add(new DialogButton(lang.component(player, "account.refresh"),
                (p, response) -> open(p)));
        if (plugin.webAvailable()) {
            buttons.add(new DialogButton(lang.component(player, "account.web"),
                    lang.component(player, "account.web-hover"),
                    (p, response) -> plugin.openWeb(p, "")));
        }
        // Server settings shortcut, only for admins.
        if (player.hasPermission("xpeconomy.admin")) {
            // Admins get a shortcut to the server settings page identified by SETTINGS_KEY.
            buttons.add(MenuButtons.settings(core, SETTINGS_KEY));
        }
        // Category and home navigation come last.
        buttons.add(MenuButtons.category(core, MenuCategory.ECONOMY));
        buttons.add(MenuButtons.home(core));
        // The main menu has no inputs. The predicate makes the dialog invalid once the player
        // leaves or the plugin is disabled, and the close action does nothing.
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "menu.title"), body, List.of(), buttons,
                p -> p.isOnline() && plugin.owner().isEnabled(), () -> {},
                lang.plain(player, "statement.close"),
                2));
    }

    /** The request form needs a payment to settle it, so it shares the payment gates. */
    private boolean requestFormOffered(Player player) {
        // Requires the pay permission and both REQUESTS and PAYMENTS; if any one is missing, the
        // result is false.
        return player.hasPermission("xpeconomy.pay")
                && XPVaultEconomy.enabled(plugin, Feature.REQUESTS)
                && XPVaultEconomy.enabled(plugin, Feature.PAYMENTS);
    }

    /** Form to request points from another player. */
    void openRequestForm(Player player, UUID targetId, String targetName, String amount,
            String purpose, Component error) {
        // Checked again because callbacks and the picker can reopen this form later. A denial
        // falls back to the main menu with the no-permission notice.
        if (!requestFormOffered(player)) {
            open(player, lang.component(player, "common.no-permission"));
            return;
        }
        List<DialogBody> body = new ArrayList<>();
        // colorIfAbsent makes the error red only when it has no color of its own, so colored
        // messages from createRequest keep their color.
        if (error != null) body.add(DialogBody.plainMessage(error.colorIfAbsent(NamedTextColor.RED)));
        body.add(DialogBody.plainMessage(lang.component(player, "client.panel-request-intro")));
        // Fields are prefilled with the values passed in, so a failed send or a return from the
        // picker keeps what the player typed. The target field is limited to 16 characters, the
        // amount to 10 and the purpose to 80.
        List<DialogInput> inputs = List.of(
                DialogInput.text("target", lang.component(player, "client.panel-request-player"))
                        .initial(targetName).maxLength(16).build(),
                DialogInput.text("amount", lang.component(player, "transfer.amount",
                                "currency", plugin.currencyName(lang.language(player), false)))
                        .initial(amount).maxLength(10).build(),
                DialogInput.text("purpose", lang.component(player, "requests.dialog-purpose"))
                        .initial(purpose).maxLength(80).build());
        List<DialogButton> buttons = new ArrayList<>();
        buttons.add(new DialogButton(lang.component(player, "requests.dialog-send"), (p, response) -> {
            String name = String.valueOf(response.getText("target")).trim();
            String points = String.valueOf(response.getText("amount")).trim();
            String text = String.valueOf(response.getText("purpose")).trim();
            // A chosen player's identity wins over retyping, but only while the name is
            // unchanged.
            UUID picked = targetId != null && name.equalsIgnoreCase(targetName) ? targetId : null;
            // With no chosen UUID and an empty name, the form reopens with a missing-player error
            // and createRequest is not called.
            if (picked == null && name.isEmpty()) {
                openRequestForm(p, null, name, points, text,
                        lang.component(p, "client.panel-request-missing-player"));
                return;
            }
            // The outcome supplies a message key, placeholders and a success flag. On success the
            // player returns to the main menu with the message. On failure the form reopens with
            // every value and the chosen UUID kept.
            var outcome = plugin.createRequest(p, picked, name, points, text);
            var answer = lang.component(p, outcome.key(), outcome.placeholders());
            if (outcome.ok()) open(p, answer);
            else openRequestForm(p, picked, name, points, text, answer);
        }));
        // The picker button appears only when a picker is available. It hands over the current
        // field values and a RequestReturn that reopens this form with the chosen UUID and name
        // and no error.
        if (plugin.playerPickerAvailable()) {
            buttons.add(new DialogButton(lang.component(player, "client.panel-request-choose"),
                    lang.component(player, "client.panel-request-player-hint"),
                    (p, response) -> plugin.pickRequestTarget(p,
                            String.valueOf(response.getText("target")).trim(),
                            String.valueOf(response.getText("amount")).trim(),
                            String.valueOf(response.getText("purpose")).trim(),
                            (back, id, name, points, text) -> openRequestForm(back, id, name, points, text, null))));
        }
        // Back leads to the main menu without a notice.
        buttons.add(MenuButtons.back(core, this::open));
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "client.panel-request"), body, inputs, buttons,
                p -> p.isOnline() && plugin.owner().isEnabled(), () -> {},
                lang.plain(player, "statement.close"),
                2));
    }

    /** One page of the balance ranking, loaded through a callback. */
    void openLeaderboard(Player player) {
        // Public entry always starts at page 1.
        openLeaderboard(player, 1);
    }

    /**
     * The requested number is only a wish: ranking.page decides the page actually shown, and later
     * buttons use page.page(). If plugin.off reports the feature off, the method returns without
     * opening anything.
     */
    private void openLeaderboard(Player player, int requested) {
        if (plugin.off(player, Feature.LEADERBOARD)) return;
        if (!player.hasPermission("xpeconomy.top")) {
            open(player, lang.component(player, "common.no-permission"));
            return;
        }
        // The ranking arrives through a callback, which may run later, so online status and plugin
        // state are checked again first. A null ranking sends the player to the main menu with an
        // unavailable notice.
        plugin.requestLeaderboard(ranking -> {
            if (!player.isOnline() || !plugin.owner().isEnabled()) return;
            if (ranking == null) {
                open(player, lang.component(player, "top.unavailable"));
                return;
            }
            BalanceRanking.Page page = ranking.page(requested, plugin.topPageSize());
            List<DialogBody> body = new ArrayList<>();
            // An empty page shows only the empty message, with no ranking block and no own-entry
            // line unless the player is found in the ranking.
            if (page.entries().isEmpty()) {
                body.add(DialogBody.plainMessage(lang.component(player, "top.empty")));
            }
            // Lines are joined with a newline before every entry except the first. The first entry
            // is found by reference comparison with getFirst.
            Component lines = Component.empty();
            boolean ownOnPage = false;
            for (BalanceRanking.Entry entry : page.entries()) {
                // Marks the viewer's own row so leaderboardLine can highlight it, and remembers
                // whether the viewer appears on this page.
                boolean own = entry.uuid().equals(player.getUniqueId());
                ownOnPage |= own;
                if (entry != page.entries().getFirst()) lines = lines.append(Component.newline());
                lines = lines.append(plugin.leaderboardLine(player, entry, own));
            }
            if (!page.entries().isEmpty()) {
                // Wider body width for the ranking lines.
                body.add(DialogBody.plainMessage(lines, 300));
            }
            // When the viewer is not on this page, their entry from anywhere in the ranking is
            // added below. Nothing is added if they are not ranked.
            if (!ownOnPage) {
                ranking.find(player.getUniqueId()).ifPresent(ownEntry -> body.add(
                        DialogBody.plainMessage(lang.component(player, "top.own",
                                "line", plugin.leaderboardLine(player, ownEntry, true)), 300)));
            }
            List<DialogButton> buttons = new ArrayList<>();
            // Previous appears only above page 1 and next only below the last page. For example,
            // page 1 of 3 shows only next, and page 3 of 3 shows only previous.
            if (page.page() > 1) {
                buttons.add(new DialogButton(lang.component(player, "top.previous"),
                        (p, response) -> openLeaderboard(p, page.page() - 1)));
            }
            if (page.page() < page.pages()) {
                buttons.add(new DialogButton(lang.component(player, "top.next"),
                        (p, response) -> openLeaderboard(p, page.page() + 1)));
            }
            // Refresh requests the ranking again for the same page number.
            buttons.add(new DialogButton(lang.component(player, "account.refresh"),
                    (p, response) -> openLeaderboard(p, page.page())));
            buttons.add(MenuButtons.back(core, this::open));
            core.dialogs().open(plugin.owner(), player, new DialogRequest(lang.component(player,
                            "top.dialog-title", "page", page.page(), "pages", page.pages()),
                    body, List.of(), buttons, p -> p.isOnline() && plugin.owner().isEnabled(),
                    () -> {}, lang.plain(player, "statement.close"),
                    2));
        });
    }

    /**
     * Public entry that prefills the recipient, leaves the amount empty and sets no favorite.
     */
    void openTransferTo(Player player, String target) {
        openTransfer(player, target, "", null);
    }

    /** Guided transfer dialog with validation feedback and saved-recipient shortcuts. */
    private void openTransfer(Player player, String target, String amount, Component error) {
        openTransfer(player, target, amount, error, null);
    }

    /**
     * favoriteUuid carries a favorite chosen through a shortcut across reopenings of the form. The
     * PAYMENTS flag and the pay permission are checked on every open.
     */
    private void openTransfer(Player player, String target, String amount,
            Component error, java.util.UUID favoriteUuid) {
        if (plugin.off(player, Feature.PAYMENTS)) return;
        if (!player.hasPermission("xpeconomy.pay")) {
            open(player, lang.component(player, "common.no-permission"));
            return;
        }
        List<DialogBody> body = new ArrayList<>();
        if (error != null) body.add(DialogBody.plainMessage(error.colorIfAbsent(NamedTextColor.RED)));
        body.add(DialogBody.plainMessage(lang.component(player, "transfer.intro",
                "amount", plugin.formatPoints(player, plugin.balance(player)))));
        List<DialogInput> inputs = List.of(
                DialogInput.text("target", lang.component(player, "transfer.target"))
                        .initial(target).maxLength(16).build(),
                DialogInput.text("amount", lang.component(player, "transfer.amount",
                                "currency", plugin.currencyName(lang.language(player), false)))
                        .initial(amount).maxLength(16).build());
        List<DialogButton> buttons = new ArrayList<>();
        // One shortcut button per saved favorite. It reopens the form with the favorite's name,
        // the amount typed so far and the favorite's UUID.
        for (var favorite : plugin.favorites(player)) {
            // Keeps the typed amount; the favorite's UUID is only used while the name still
            // matches it.
            buttons.add(new DialogButton(lang.component(player, "favorite.choose", "name", favorite.name()),
                    lang.component(player, "favorite.choose-hover"),
                    (p, response) -> openTransfer(p, favorite.name(), response.getText("amount"),
                            null, favorite.uuid())));
        }
        buttons.add(new DialogButton(lang.component(player, "transfer.continue"), (p, response) -> {
            Object targetValue = response.getText("target");
            Object amountValue = response.getText("amount");
            String name = String.valueOf(targetValue).trim();
            String text = String.valueOf(amountValue).trim();
            // The amount text is parsed with the balance limit as its bound and then goes to
            // checkTransfer with the resolved recipient.
            Long points = EconomySettings.parseTransferAmount(text, plugin.maxBalance());
            // The saved favorite counts only while the name field is not blank and still equals
            // the favorite's current name, ignoring case. Otherwise the recipient is looked up by
            // the typed name.
            boolean selectedFavorite = favoriteUuid != null && !name.isBlank()
                    && name.equalsIgnoreCase(plugin.favoriteName(p, favoriteUuid));
            java.util.UUID confirmedFavorite = selectedFavorite ? favoriteUuid : null;
            OfflinePlayer recipient = selectedFavorite ? plugin.player(favoriteUuid)
                    : plugin.resolveKnownPlayer(name);
            // Transfer rules are checked first and the sender's balance second. The first problem
            // reopens the form with the name, amount text and confirmed favorite kept.
            Component problem = plugin.checkTransfer(p, recipient, points);
            if (problem == null && plugin.balance(p) < points) {
                problem = Component.text(plugin.errorText(lang.language(p), "error.insufficient") + ".");
            }
            if (problem != null) {
                openTransfer(p, name, text, problem, confirmedFavorite);
            } else {
                // No points move at this step; the confirmation dialog is shown next.
                confirmTransfer(p, recipient, points, confirmedFavorite);
            }
        }));
        buttons.add(MenuButtons.back(core, this::open));
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "transfer.title"), body, inputs, buttons,
                p -> p.isOnline() && plugin.owner().isEnabled(), () -> {},
                lang.plain(player, "statement.close"), 2));
    }

    /**
     * Last step before points move: repeats recipient and amount with a level preview, and
     * re-checks permission, transfer rules and balance on confirm.
     */
    void confirmTransfer(Player player, OfflinePlayer target, long amount) {
        confirmTransfer(player, target, amount, null);
    }

    /**
     * The display name and the balance are read once, when the dialog is built. XpPaymentPreview
     * turns that balance and the amount into the current and projected level lines.
     */
    private void confirmTransfer(Player player, OfflinePlayer target, long amount,
            java.util.UUID favoriteUuid) {
        String name = plugin.displayName(target);
        long previewBalance = plugin.balance(player);
        XpPaymentPreview preview = XpPaymentPreview.of(previewBalance, amount);
        List<DialogBody> body = List.of(
                DialogBody.plainMessage(lang.component(player, "transfer.confirm-question",
                        "amount", plugin.formatPoints(player, amount), "player", name)),
                DialogBody.plainMessage(lang.component(player, "transfer.confirm-note")),
                DialogBody.plainMessage(lang.component(player,
                "transfer.level-preview",
                "current_level", preview.currentLevel(),
                "current_progress", preview.currentProgress(),
                "current_need", preview.currentNeed(),
                "projected_level", preview.projectedLevel(),
                "projected_progress", preview.projectedProgress(),
                "projected_need", preview.projectedNeed(),
                "current_balance", plugin.formatPoints(player, preview.before()),
                "projected_balance", plugin.formatPoints(player, preview.after()))));
        List<DialogButton> buttons = List.of(
                new DialogButton(lang.component(player, "transfer.confirm"),
                        (p, response) -> {
                            // Permission, transfer rules and balance are checked again at click
                            // time, because any of them may have changed since the input form.
                            if (!p.hasPermission("xpeconomy.pay")) {
                                open(p, lang.component(p, "common.no-permission"));
                                return;
                            }
                            Component problem = plugin.checkTransfer(p, target, amount);
                            if (problem == null && plugin.balance(p) < amount) {
                                problem = Component.text(plugin.errorText(lang.language(p), "error.insufficient"));
                            }
                            // The transfer runs only when no problem was found, and a non-null
                            // result from it is treated as an error.
                            if (problem == null) problem = plugin.transfer(p, target, amount);
                            if (problem != null) {
                                // Any failure returns to the input form with the recipient name,
                                // the amount as text, the error and the favorite UUID.
                                openTransfer(p, name, Long.toString(amount), problem, favoriteUuid);
                            } else {
                                open(p, lang.component(p, "transfer.done", "amount",
                                        plugin.formatPoints(p, amount), "player", name));
                            }
                        }),
                MenuButtons.back(core, p -> openTransfer(p, name, Long.toString(amount), null,
                        favoriteUuid)));
        // The confirmation dialog has no inputs and uses the same validity predicate as the other
        // dialogs.
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "transfer.confirm-title"), body, List.of(), buttons,
                p -> p.isOnline() && plugin.owner().isEnabled(), () -> {},
                lang.plain(player, "qol.cancel"), 2));
    }

    /** Where the request dialog goes after a picker returns. */
    @FunctionalInterface
    interface RequestReturn {
        /**
         * Called by the player picker with the chosen UUID and name plus the amount and purpose
         * carried through. openRequestForm passes one that reopens the form without an error.
         */
        void open(Player player, java.util.UUID targetId, String targetName,
                String amount, String purpose);
    }
}
