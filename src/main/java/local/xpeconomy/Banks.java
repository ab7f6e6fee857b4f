/*
 * Handles player and console commands for shared point banks and builds the dialog menus around
 * them. The command dispatcher and the dialog buttons both call the same create, deposit,
 * withdraw, close, membership and policy helpers. Those helpers return an error code string, or
 * null on success, which report, sendError and errorComponent turn into localized messages. Every
 * balance-changing step runs under the plugin's transaction lock and calls plugin.changed() only
 * after it succeeds. Dialog callbacks reopen a menu afterwards, usually openBank with a notice, so
 * the player sees the result on screen.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class Banks {
    /**
     * Timestamps carry day, month and time but no year, and are rendered in the server's default
     * zone rather than the viewer's.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm").withZone(ZoneId.systemDefault());
    private final XPVaultEconomy plugin;
    private final API core;
    private final BankLedger ledger;
    private final Lang lang;

    Banks(XPVaultEconomy plugin, API core, BankLedger ledger) {
        this.plugin = plugin;
        this.core = core;
        this.ledger = ledger;
        // The language service is read once here and kept for the lifetime of this object.
        this.lang = plugin.lang();
    }

    BankLedger ledger() {
        return ledger;
    }

    boolean enabled() {
        return plugin.owner().getConfig().getBoolean("banks.enabled", true);
    }

    int maxOwned() {
        // The configured limit is clamped to 0..100. For example, 150 becomes 100, -5 becomes 0,
        // and a missing key gives 3.
        return Math.max(0, Math.min(100, plugin.owner().getConfig().getInt("banks.max-per-player", 3)));
    }

    int maxMembers() {
        // The member limit is clamped to 0..50 and defaults to 10, the same way maxOwned clamps
        // its value.
        return Math.max(0, Math.min(BankLedger.MAX_MEMBERS, plugin.owner().getConfig().getInt("banks.max-members", 10)));
    }

    /**
     * Always returns true, so the caller never falls back to a usage message. Every outcome,
     * including bad arguments, is reported here through lang messages.
     */
    boolean command(CommandSender sender, String[] args) {
        if (!enabled()) {
            lang.send(sender, "feature-off");
            return true;
        }
        // The storage check runs before any argument parsing, so an unreadable ledger blocks every
        // subcommand, including list and info.
        if (!ledger.readable()) {
            lang.send(sender, "bank.error.storage");
            return true;
        }

        var admin = sender.hasPermission("xpeconomy.admin");
        var action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // With no arguments a player gets the dialog menu, while the console falls through to the
        // plain text list below.
        if (action.isEmpty() && sender instanceof Player player) {
            openList(player, null);
            return true;
        }
        if (action.isEmpty() || action.equals("list") || action.equals("liste")) {
            list(sender);
            return true;
        }
        if (action.equals("info") && args.length == 2) {
            var bank = ledger.get(args[1]);
            // A bank the sender may not see gets the same "unknown" reply as a bank that does not
            // exist. Only admins and members get past this check.
            if (bank.isEmpty() || !admin && !(sender instanceof Player viewer && bank.get().member(viewer.getUniqueId()))) {
                lang.send(sender, "bank.error.unknown");
            } else {
                info(sender, bank.get());
            }
            return true;
        }
        // Only the console reaches this branch. It closes with admin set to true, skipping the
        // owner check. Players who type delete go through the confirmation dialog further down
        // instead.
        if (action.equals("delete") && args.length == 2 && !(sender instanceof Player)) {
            report(sender, close(sender, args[1], true), "bank.closed", args[1]);
            return true;
        }
        // Every case in the switch below needs a Player, because the helpers read the caller's
        // UUID and permissions.
        if (!(sender instanceof Player player)) {
            lang.send(sender, "common.players-only");
            return true;
        }
        switch (action) {
            case "create", "erstellen" -> {
                if (args.length != 2) {
                    lang.send(player, "bank.usage");
                } else {
                    report(player, create(player, args[1]), "bank.created", args[1]);
                }
            }
            case "deposit", "einzahlen", "withdraw", "abheben" -> {
                if (args.length != 3) {
                    lang.send(player, "bank.usage");
                    return true;
                }
                // The amount must parse and be positive before any transfer is attempted. For
                // example, "0" or "abc" yields the "amount" error and leaves the ledger untouched.
                var amount = plugin.parsePoints(args[2]);
                var in = action.equals("deposit") || action.equals("einzahlen");
                var error = amount == null || amount <= 0
                        ? "amount"
                        : in ? deposit(player, args[1], amount) : withdraw(player, args[1], amount);
                if (error == null) {
                    // The balance is read from the ledger again after the transfer. If the bank
                    // can no longer be found, 0 is shown.
                    lang.send(player, in ? "bank.deposited" : "bank.withdrawn",
                            "amount", plugin.formatPoints(player, amount), "bank", displayName(args[1]),
                            "balance", plugin.formatPoints(player, ledger.get(args[1]).map(BankLedger.Bank::balance).orElse(0L)));
                } else {
                    sendError(player, error);
                }
            }
            case "add", "remove", "hinzufügen", "entfernen" -> {
                if (args.length != 3) {
                    lang.send(player, "bank.usage");
                    return true;
                }
                var add = action.equals("add") || action.equals("hinzufügen");
                // Adding a member opens the invite dialog instead of adding at once. Removing
                // happens straight away inside member().
                member(player, args[1], args[2], add);
            }
            case "delete", "löschen" -> {
                if (args.length != 2) {
                    lang.send(player, "bank.usage");
                } else {
                    confirmClose(player, args[1]);
                }
            }
            case "policy" -> {
                if (args.length != 7) {
                    lang.send(player, "treasury.usage");
                    return true;
                }
                // The target may resolve to null here. policy() reports that as the "account"
                // error after its format checks.
                policy(player, args[1], plugin.resolveKnownPlayer(args[2]), args[3], args[4], args[5], args[6]);
            }
            case "history" -> {
                if (args.length < 2 || args.length > 3) {
                    lang.send(player, "treasury.usage");
                    return true;
                }
                try {
                    // The page number defaults to 1. A non-numeric page argument is answered with
                    // the usage text.
                    history(player, args[1], args.length == 3 ? Integer.parseInt(args[2]) : 1);
                } catch (NumberFormatException invalid) {
                    lang.send(player, "treasury.usage");
                }
            }
            default -> lang.send(player, "bank.usage");
        }
        return true;
    }

    /**
     * Returns null on success, otherwise an error code. The ledger enforces the per-owner limit
     * through the maxOwned argument.
     */
    String create(Player player, String name) {
        if (!plugin.on(Feature.BANK_DEPOSITS)) {
            return "deposit-denied";
        }
        if (!BankLedger.validName(name)) {
            return "name";
        }
        try {
            ledger.create(name, player.getUniqueId(), System.currentTimeMillis(), maxOwned());
            return null;
        } catch (IOException failure) {
            // A failure whose message is exactly "capacity" is mapped to "owned", so
            // errorComponent fills in maxOwned as the limit. Any other failure is turned into a
            // code by BankTransfers.code.
            return failure.getMessage() != null && failure.getMessage().equals("capacity")
                    ? "owned" : BankTransfers.code(failure);
        }
    }

    /**
     * Deposits are gated by the BANK_DEPOSITS feature, but withdrawals are not. This keeps
     * withdrawals possible while new deposits are switched off.
     */
    String deposit(Player player, String bank, long amount) {
        if (!plugin.on(Feature.BANK_DEPOSITS)) {
            return "deposit-denied";
        }
        // The transaction lock is held across the whole transfer between the player's wallet and
        // the bank. This keeps it from interleaving with other balance changes. Change listeners
        // are notified only when no error came back.
        synchronized (plugin.transactionLock()) {
            var error = BankTransfers.deposit(ledger, plugin.bankWallet(), player.getUniqueId(), bank, amount,
                        System.currentTimeMillis(), plugin.maxBalance(), plugin.owner().getLogger()::severe);
            if (error == null) {
                plugin.changed();
            }
            return error;
        }
    }

    String withdraw(Player player, String bank, long amount) {
        synchronized (plugin.transactionLock()) {
            // The admin permission is passed through to the transfer, letting BankTransfers apply
            // its own admin handling; the member allowance checks themselves run inside
            // BankTransfers.
            var error = BankTransfers.withdraw(ledger, plugin.bankWallet(), player.getUniqueId(), bank, amount,
                    System.currentTimeMillis(), plugin.maxBalance(), player.hasPermission("xpeconomy.admin"),
                    plugin.owner().getLogger()::severe);
            if (error == null) {
                plugin.changed();
            }
            return error;
        }
    }

    private String removeMember(Player player, String bank, OfflinePlayer target) {
        var current = ledger.get(bank);
        if (current.isEmpty()) {
            return "unknown";
        }
        // Only the bank owner or an admin may remove members. The check happens before the ledger
        // is touched.
        if (!current.get().owner().equals(player.getUniqueId()) && !player.hasPermission("xpeconomy.admin")) {
            return "not-owner";
        }
        try {
            // Both the removed member and the acting player are recorded, together with the
            // current time.
            ledger.removeMember(bank, target.getUniqueId(), player.getUniqueId(), System.currentTimeMillis());
            return null;
        } catch (IOException failure) {
            return BankTransfers.code(failure);
        }
    }

    private String close(CommandSender sender, String bank, boolean admin) {
        var current = ledger.get(bank);
        if (current.isEmpty()) {
            return "unknown";
        }
        // Without the admin flag, the caller must be a Player who owns the bank. The console and
        // non-owners get "not-owner".
        if (!admin && (!(sender instanceof Player closer) || !current.get().owner().equals(closer.getUniqueId()))) {
            return "not-owner";
        }
        synchronized (plugin.transactionLock()) {
            // Closing runs under the transaction lock, because BankTransfers.close receives the
            // bank wallet as well as the ledger.
            var error = BankTransfers.close(ledger, plugin.bankWallet(), bank, plugin.owner().getLogger()::severe);
            if (error == null) {
                plugin.changed();
            }
            return error;
        }
    }

    /**
     * The ownership and existence checks run here before the dialog appears, and close() repeats
     * them when the player confirms. The bank may change or vanish while the dialog is open.
     */
    private void confirmClose(Player player, String bank) {
        var current = ledger.get(bank);
        var admin = player.hasPermission("xpeconomy.admin");
        if (current.isEmpty()) {
            sendError(player, "unknown");
            return;
        }
        if (!admin && !current.get().owner().equals(player.getUniqueId())) {
            sendError(player, "not-owner");
            return;
        }
        // The ledger's stored name is used from here on instead of the typed argument, so messages
        // and the later close use the bank's recorded name.
        var name = current.get().name();
        var ownerName = plugin.displayName(plugin.player(current.get().owner()));
        core.dialogs().confirm(plugin.owner(), player,
                lang.plain(player, "bank.close-title", "bank", name),
                lang.plain(player, "bank.close-question", "bank", name,
                        "amount", plugin.formatPoints(player, current.get().balance()), "player", ownerName),
                () -> report(player, close(player, name, player.hasPermission("xpeconomy.admin")),
                        "bank.closed", name),
                () -> {},
                p -> p.isOnline() && plugin.owner().isEnabled());
    }

    private void list(CommandSender sender) {
        List<BankLedger.Bank> banks;
        if (sender instanceof Player player) {
            // Admins see their own banks first, followed by every other bank. Other players see
            // only their own, and the console sees all banks.
            banks = player.hasPermission("xpeconomy.admin") ? merged(player) : ledger.of(player.getUniqueId());
        } else {
            banks = ledger.all();
        }
        if (banks.isEmpty()) {
            lang.send(sender, "bank.none");
            return;
        }
        lang.send(sender, "bank.list-header", "count", banks.size());
        for (var bank : banks) {
            var arguments = new Object[] {"bank", bank.name(), "amount", plugin.formatPoints(sender, bank.balance()),
                    "owner", plugin.displayName(plugin.player(bank.owner())), "members", bank.members().size()};
            var line = lang.component(sender, "bank.list-row", arguments);
            // Only players get a clickable button after each row. It runs the info subcommand for
            // that bank.
            if (sender instanceof Player) {
                line = line.append(Component.space())
                        .append(core.message().chat().command(lang.plain(sender, "bank.button-open"),
                                lang.plain(sender, "bank.button-open-hover"),
                                "/economy bank info " + bank.name()));
            }
            core.compat().platform().sendMessage(sender, line);
        }
    }

    /**
     * Removing duplicates relies on Bank.equals through contains. It preserves order: banks from
     * ledger.of come first, then the rest in ledger.all order.
     */
    private List<BankLedger.Bank> merged(Player admin) {
        var result = new ArrayList<>(ledger.of(admin.getUniqueId()));
        for (var bank : ledger.all()) {
            if (!result.contains(bank)) {
                result.add(bank);
            }
        }
        return result;
    }

    private void info(CommandSender sender, BankLedger.Bank bank) {
        for (var line : details(sender, bank)) {
            core.compat().platform().sendMessage(sender, line);
        }
        if (sender instanceof Player player) {
            // The manage button opens the bank dialog directly through a callback, so it does not
            // need a typed command.
            var buttons = core.message().chat().button(lang.plain(player, "bank.button-manage"),
                    lang.plain(player, "bank.button-manage-hover"), p -> openBank(p, bank.name(), null));
            core.compat().platform().sendMessage(player, buttons);
        }
    }

    /**
     * Builds the shared detail lines used by both the chat info output and the bank dialog.
     */
    private List<Component> details(CommandSender viewer, BankLedger.Bank bank) {
        var lines = new ArrayList<Component>();
        lines.add(lang.component(viewer, "bank.info-balance",
                "bank", bank.name(), "amount", plugin.formatPoints(viewer, bank.balance())));
        lines.add(lang.component(viewer, "bank.info-owner",
                "player", plugin.displayName(plugin.player(bank.owner()))));
        // With no members, the "no members" text is shown. Otherwise the members' display names
        // are joined with commas.
        lines.add(lang.component(viewer, "bank.info-members",
                "players", bank.members().isEmpty() ? lang.plain(viewer, "bank.info-no-members")
                : String.join(", ", bank.members().stream().map(id ->
                        plugin.displayName(plugin.player(id))).toList())));
        if (bank.log().isEmpty()) {
            lines.add(lang.component(viewer, "bank.log-empty"));
        } else {
            lines.add(lang.component(viewer, "bank.log-header"));
            // The log is copied before being reversed, so the bank's own list is never reordered.
            // Newest entries come first.
            var log = new ArrayList<>(bank.log());
            Collections.reverse(log);
            // At most eight entries are shown. For example, with a 12-entry log the newest eight
            // are listed and the four oldest are left out.
            for (var entry : log.subList(0, Math.min(8, log.size()))) {
                lines.add(lang.component(viewer, "bank.log-row",
                        "time", TIME.format(Instant.ofEpochMilli(entry.time())),
                        "player", entry.actor() == null ? "Vault" : plugin.displayName(plugin.player(entry.actor())),
                        "delta", (entry.delta() > 0 ? "+" : "") + entry.delta(), "balance", entry.balance()));
            }
        }
        return lines;
    }

    /**
     * Sets one member's deposit and withdraw rights plus the per-move and per-day limits. Both the
     * history command and the policy dialog call it.
     */
    void policy(Player player, String bank, OfflinePlayer target, String deposit, String withdraw,
            String single, String daily) {
        if (!enabled() || !player.hasPermission("xpeconomy.bank")) {
            lang.send(player, "common.no-permission");
            return;
        }
        // Both switches must be "on" or "off", in any letter case. Any other value gets the usage
        // text before any number is parsed.
        if (!(deposit.equalsIgnoreCase("on") || deposit.equalsIgnoreCase("off"))
                || !(withdraw.equalsIgnoreCase("on") || withdraw.equalsIgnoreCase("off"))) {
            lang.send(player, "treasury.usage");
            return;
        }
        try {
            // The limits are parsed before the target is checked. A bad number therefore reports
            // usage even when the player is unknown.
            var perMove = Long.parseLong(single);
            var perDay = Long.parseLong(daily);
            if (target == null) {
                sendError(player, "account");
                return;
            }
            synchronized (plugin.transactionLock()) {
                // The ledger receives the acting player and the admin flag, and performs the owner
                // check itself. A refusal comes back as an IOException whose code is sent as an
                // error.
                ledger.allowance(bank, player.getUniqueId(), target.getUniqueId(),
                        new BankLedger.Allowance(deposit.equalsIgnoreCase("on"),
                                withdraw.equalsIgnoreCase("on"), perMove, perDay),
                        System.currentTimeMillis(), player.hasPermission("xpeconomy.admin"));
            }
            lang.send(player, "treasury.saved",
                    "bank", bank, "player", plugin.displayName(target));
        } catch (NumberFormatException invalid) {
            lang.send(player, "treasury.usage");
        } catch (IOException failure) {
            sendError(player, BankTransfers.code(failure));
        }
    }

    void history(Player player, String name, int requested) {
        // The "@closed" suffix asks for archived history. For example, "vault@closed" is looked up
        // in the archive under "vault", and the live lookup is skipped.
        var closed = name.endsWith("@closed");
        if (closed) {
            name = name.substring(0, name.length() - "@closed".length());
        }
        var bank = closed ? Optional.<BankLedger.Bank>empty() : ledger.get(name);
        // Archived history is open only to admins with bank permission, and only when no live bank
        // matched. Logs from every archived bank of that name are merged, newest first.
        if (bank.isEmpty() && enabled() && player.hasPermission("xpeconomy.admin")
                && player.hasPermission("xpeconomy.bank")) {
            try {
                var archives = ledger.archived(name);
                if (!archives.isEmpty()) {
                    var all = archives.stream().flatMap(b -> b.log().stream())
                            .sorted(Comparator.comparingLong(BankLedger.Entry::time).reversed()).toList();
                    // The suffix is added back to the name, so page buttons re-enter history() and
                    // land in the archive path again.
                    showHistory(player, name + "@closed", requested, all);
                    return;
                }
            } catch (IOException failure) {
                sendError(player, "storage");
                return;
            }
        }
        // If the archive lookup found nothing or was not allowed, the request falls through to
        // here. This reports "not-member" rather than revealing whether the bank exists.
        if (!enabled() || !player.hasPermission("xpeconomy.bank") || bank.isEmpty()
                || !bank.get().member(player.getUniqueId()) && !player.hasPermission("xpeconomy.admin")) {
            sendError(player, "not-member");
            return;
        }
        var history = new ArrayList<>(bank.get().log());
        Collections.reverse(history);
        showHistory(player, name, requested, history);
    }

    private void showHistory(Player player, String name, int requested, List<BankLedger.Entry> history) {
        // The page helper gets the requested page, the total entry count and a page size of 10
        // rows. It decides which entries rows() returns.
        var page = new MenuPage(requested, history.size(), 10);
        var title = lang.component(player, "treasury.history",
                "bank", name, "page", page.number(), "pages", page.pages());
        var body = new ArrayList<DialogBody>();
        for (var entry : page.rows(history)) {
            // An entry kind is split on colons. The first part picks the label. A second part
            // names a member. Exactly six parts carry a policy change: both switches at positions
            // 2 and 3, and the single and daily limits at 4 and 5.
            var detail = entry.kind().split(":");
            var kind = switch (detail[0]) {
                case "deposit" -> lang.plain(player, "bank.dialog-deposit");
                case "withdraw" -> lang.plain(player, "bank.dialog-withdraw");
                case "add" -> lang.plain(player, "bank.dialog-add");
                case "remove" -> lang.plain(player, "bank.dialog-remove");
                case "policy" -> lang.plain(player, "treasury.policy-change");
                // An "api" entry is labelled as a credit or a debit depending on the sign of its
                // delta.
                case "api" -> lang.plain(player, entry.delta() > 0L ? "history.cause.credit" : "history.cause.debit");
                default -> entry.kind();
            };
            body.add(DialogBody.plainMessage(lang.component(player, "treasury.entry",
                    "time", TIME.format(Instant.ofEpochMilli(entry.time())),
                    "player", entry.actor() == null ? "Vault" : plugin.displayName(plugin.player(entry.actor())),
                    "kind", kind, "delta", entry.delta(), "balance", entry.balance())));
            if (detail.length > 1) {
                var memberName = detail[1];
                try {
                    // If the second part parses as a UUID, it is shown as a display name followed
                    // by the raw UUID in brackets.
                    memberName = plugin.displayName(plugin.player(UUID.fromString(detail[1])))
                            + " (" + detail[1] + ")";
                } catch (IllegalArgumentException ignored) {
                    // Not a UUID; the raw text is shown.
                }
                if (detail.length == 2) {
                    body.add(DialogBody.plainMessage(Component.text(memberName)));
                }
                if (detail.length == 6) {
                    body.add(DialogBody.plainMessage(lang.component(player, "treasury.policy-detail",
                            "player", memberName,
                            "deposit", lang.plain(player, Boolean.parseBoolean(detail[2])
                                    ? "treasury.yes" : "treasury.no"),
                            "withdraw", lang.plain(player, Boolean.parseBoolean(detail[3])
                                    ? "treasury.yes" : "treasury.no"),
                            "single", detail[4], "daily", detail[5])));
                }
            }
        }
        var buttons = new ArrayList<DialogButton>();
        // Page navigation calls history() again with the same name. Each page turn therefore
        // reloads the bank or archive, including the permission checks.
        page.navigate(buttons, lang, player, n -> history(player, name, n));
        buttons.add(MenuButtons.back(core, p -> openBank(p, name, null)));
        core.dialogs().open(plugin.owner(), player, new DialogRequest(title, body, List.of(), buttons,
                p -> p.isOnline() && plugin.owner().isEnabled(), () -> {}));
    }

    /**
     * Lists the bank's members as buttons. Each one opens the allowance editor for that member.
     * Only the owner or an admin may enter.
     */
    private void policyMenu(Player p, String name) {
        var bank = ledger.get(name);
        if (bank.isEmpty() || !bank.get().owner().equals(p.getUniqueId()) && !p.hasPermission("xpeconomy.admin")) {
            sendError(p, "not-owner");
            return;
        }
        var body = new ArrayList<DialogBody>();
        body.add(DialogBody.plainMessage(lang.component(p, "treasury.intro")));
        var buttons = new ArrayList<DialogButton>();
        for (var member : bank.get().members()) {
            buttons.add(new DialogButton(Component.text(
                    plugin.displayName(plugin.player(member))), (v, r) -> editPolicy(v, name, member, false)));
        }
        buttons.add(MenuButtons.back(core, v -> openBank(v, name, null)));
        core.dialogs().open(plugin.owner(), p, new DialogRequest(lang.component(p, "treasury.title"),
                body, List.of(), buttons, v -> v.isOnline() && plugin.owner().isEnabled(), () -> {}));
    }

    /**
     * Serves two modes. In invite mode it collects rights for someone who is not yet a member, and
     * in edit mode it changes an existing member's allowance. If the mode does not match the
     * member's current state, or the caller lacks rights, the bank dialog is shown again instead.
     */
    private void editPolicy(Player p, String name, UUID member, boolean invite) {
        var bank = ledger.get(name).orElse(null);
        if (bank == null || (invite ? bank.member(member) : !bank.members().contains(member))
                || !bank.owner().equals(p.getUniqueId()) && !p.hasPermission("xpeconomy.admin")) {
            openBank(p, name, null);
            return;
        }
        // An invite starts with deposit allowed, withdraw denied, and both limits set to
        // Integer.MAX_VALUE, widened to long.
        var rule = invite ? new BankLedger.Allowance(true, false, Integer.MAX_VALUE, Integer.MAX_VALUE)
                : bank.allowance(member);
        var body = List.<DialogBody>of(DialogBody.plainMessage(Component.text(
                plugin.displayName(plugin.player(member)))));
        // The limit fields take at most ten characters, but they are still parsed as long when
        // saved.
        var inputs = List.<DialogInput>of(
                DialogInput.bool("deposit", lang.component(p, "bank.dialog-deposit"))
                        .initial(rule.deposit()).build(),
                DialogInput.bool("withdraw", lang.component(p, "bank.dialog-withdraw"))
                        .initial(rule.withdraw()).build(),
                DialogInput.text("single", lang.component(p, "treasury.single"))
                        .initial(Long.toString(rule.single())).maxLength(10).build(),
                DialogInput.text("daily", lang.component(p, "treasury.daily"))
                        .initial(Long.toString(rule.daily())).maxLength(10).build());
        core.dialogs().open(plugin.owner(), p, new DialogRequest(lang.component(p, "treasury.title"), body, inputs,
                List.of(new DialogButton(
                        lang.component(p, "treasury.save"), (v, r) -> {
                    // The invite path checks the feature and permission again at save time. It
                    // passes the member cap and the admin flag to ledger.invite, which enforces
                    // ownership and limits.
                    if (invite) {
                        if (!enabled() || !v.hasPermission("xpeconomy.bank")) {
                            lang.send(v, "common.no-permission");
                            return;
                        }
                        try {
                            var rights = new BankLedger.Allowance(Boolean.TRUE.equals(r.getBoolean("deposit")),
                                    Boolean.TRUE.equals(r.getBoolean("withdraw")),
                                    Long.parseLong(r.getText("single")), Long.parseLong(r.getText("daily")));
                            ledger.invite(name, v.getUniqueId(), member, maxMembers(), rights,
                                    v.hasPermission("xpeconomy.admin"), System.currentTimeMillis());
                        } catch (NumberFormatException invalid) {
                            lang.send(v, "treasury.usage");
                            // A failed invite returns before reopening the bank, so the player
                            // sees only the chat message.
                            return;
                        } catch (IOException failure) {
                            sendError(v, BankTransfers.code(failure));
                            return;
                        }
                    } else {
                        // Editing goes through policy(), which validates and saves and reports any
                        // error in chat. The bank dialog is then reopened whatever the outcome.
                        policy(v, name, plugin.player(member),
                                Boolean.TRUE.equals(r.getBoolean("deposit")) ? "on" : "off",
                                Boolean.TRUE.equals(r.getBoolean("withdraw")) ? "on" : "off",
                                r.getText("single"), r.getText("daily"));
                    }
                    openBank(v, name, null);
                }),
                MenuButtons.back(core, v -> openBank(v, name, null))),
                v -> v.isOnline() && plugin.owner().isEnabled(), () -> {}));
    }

    /**
     * The optional notice is shown at the top of the dialog, which is how create errors are shown
     * back to the player.
     */
    void openList(Player player, Component notice) {
        if (!enabled()) {
            lang.send(player, "feature-off");
            return;
        }
        var body = new ArrayList<DialogBody>();
        if (notice != null) {
            body.add(DialogBody.plainMessage(notice));
        }
        body.add(DialogBody.plainMessage(lang.component(player, "bank.dialog-intro")));
        var banks = ledger.of(player.getUniqueId());
        if (banks.isEmpty()) {
            body.add(DialogBody.plainMessage(lang.component(player, "bank.none")));
        }
        var buttons = new ArrayList<DialogButton>();
        for (var bank : banks) {
            buttons.add(new DialogButton(lang.component(player,
                    "bank.dialog-bank", "bank", bank.name(), "amount", plugin.formatPoints(player, bank.balance())),
                    (p, response) -> openBank(p, bank.name(), null)));
        }
        var inputs = new ArrayList<DialogInput>();
        // The create field and button appear only while deposits are enabled and the player owns
        // fewer banks than the limit.
        if (plugin.on(Feature.BANK_DEPOSITS) && ledger.ownedBy(player.getUniqueId()) < maxOwned()) {
            inputs.add(DialogInput.text("name", lang.component(player, "bank.dialog-name"))
                    .maxLength(16).build());
            buttons.add(new DialogButton(
                    lang.component(player, "bank.dialog-create"), (p, response) -> {
                        var name = String.valueOf(response.getText("name")).trim();
                        var error = create(p, name);
                        if (error == null) {
                            // After a successful create the new bank's dialog opens with a
                            // confirmation. A failure reopens this list with the error message.
                            openBank(p, name, lang.component(p, "bank.created", "bank", name));
                        } else {
                            openList(p, errorComponent(p, error));
                        }
                    }));
        }
        buttons.add(MenuButtons.back(core, plugin::openAccount));
        core.dialogs().open(plugin.owner(), player, new DialogRequest(lang.component(player, "bank.dialog-title"),
                body, inputs, buttons, p -> p.isOnline() && plugin.owner().isEnabled(), () -> {},
                lang.plain(player, "statement.close"), 2));
    }

    void openBank(Player player, String name, Component notice) {
        var found = ledger.get(name);
        var admin = player.hasPermission("xpeconomy.admin");
        // Admins may open any bank. Others must be members. Anyone else is sent back to the list
        // with the "unknown" error.
        if (found.isEmpty() || !admin && !found.get().member(player.getUniqueId())) {
            openList(player, errorComponent(player, "unknown"));
            return;
        }
        var bank = found.get();
        // Admins are treated as owners in this dialog. They get the owner buttons and the member
        // name field, and the allowance line is hidden.
        var owner = bank.owner().equals(player.getUniqueId()) || admin;
        var body = new ArrayList<DialogBody>();
        if (notice != null) {
            body.add(DialogBody.plainMessage(notice));
        }
        var text = Component.empty();
        var lines = details(player, bank);
        // The detail lines are joined with newlines into a single body element with a width of
        // 300.
        for (int i = 0; i < lines.size(); i++) {
            text = text.append(i == 0 ? Component.empty()
                    : Component.newline()).append(lines.get(i));
        }
        body.add(DialogBody.plainMessage(text, 300));
        body.add(DialogBody.plainMessage(lang.component(player, "bank.dialog-yours",
                "amount", plugin.formatPoints(player, plugin.balance(player)))));
        var inputs = new ArrayList<>(List.of(DialogInput.text("amount",
                lang.component(player, "transfer.amount", "currency",
                        plugin.currencyName(lang.language(player), false))).maxLength(16).build()));
        if (!owner) {
            var rule = bank.allowance(player.getUniqueId());
            // The remaining daily allowance is never shown below zero. For example, a daily limit
            // of 500 with 200 spent shows 300, and with 600 spent it shows 0.
            var remaining = Math.max(0L, rule.daily() - bank.spent(player.getUniqueId(),
                    System.currentTimeMillis()));
            body.add(DialogBody.plainMessage(lang.component(player, "treasury.allowance",
                    "single", rule.single(), "remaining", remaining,
                    "deposit", lang.plain(player, rule.deposit() ? "treasury.yes" : "treasury.no"),
                    "withdraw", lang.plain(player, rule.withdraw() ? "treasury.yes" : "treasury.no"))));
        }
        if (owner) {
            inputs.add(DialogInput.text("player", lang.component(player, "bank.dialog-member"))
                    .maxLength(16).build());
        }
        var buttons = new ArrayList<DialogButton>();
        // Deposit needs actual membership, so an admin who is not a member gets no deposit button.
        // Members who are not the owner also need the deposit right in their allowance.
        if (plugin.on(Feature.BANK_DEPOSITS) && bank.member(player.getUniqueId())
                && (bank.owner().equals(player.getUniqueId())
                    || bank.allowance(player.getUniqueId()).deposit())) {
            buttons.add(new DialogButton(
                    lang.component(player, "bank.dialog-deposit"),
                    (p, response) -> money(p, bank.name(), response.getText("amount"), true)));
        }
        // For non-owners the button appears only if a withdrawal of 1 point would currently pass
        // maySpend. This hides it once the rights or limits rule out any withdrawal.
        if (owner || bank.maySpend(player.getUniqueId(), 1L, System.currentTimeMillis()) == null) {
            buttons.add(new DialogButton(
                    lang.component(player, "bank.dialog-withdraw"),
                    (p, response) -> money(p, bank.name(), response.getText("amount"), false)));
        }
        buttons.add(new DialogButton(
                lang.component(player, "treasury.history-button"),
                (p, response) -> history(p, bank.name(), 1)));
        if (owner) {
            buttons.add(new DialogButton(
                    lang.component(player, "treasury.title"), (p, response) -> policyMenu(p, bank.name())));
            buttons.add(new DialogButton(
                    lang.component(player, "bank.dialog-add"),
                    (p, response) -> member(p, bank.name(), response.getText("player"), true)));
            buttons.add(new DialogButton(
                    lang.component(player, "bank.dialog-remove"),
                    (p, response) -> member(p, bank.name(), response.getText("player"), false)));
            buttons.add(new DialogButton(
                    lang.component(player, "bank.dialog-close"),
                    (p, response) -> confirmClose(p, bank.name())));
        }
        buttons.add(new DialogButton(
                lang.component(player, "account.refresh"), (p, response) -> openBank(p, bank.name(), null)));
        buttons.add(MenuButtons.back(core, p -> openList(p, null)));
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "bank.dialog-bank-title", "bank", bank.name()),
                body, inputs, buttons, p -> p.isOnline() && plugin.owner().isEnabled(), () -> {},
                lang.plain(player, "statement.close"), 2));
    }

    /**
     * Shared by the deposit and withdraw buttons. It parses the typed amount, trims it and treats
     * null as empty. It then reopens the bank with either a success notice or an error.
     */
    private void money(Player player, String bank, String text, boolean in) {
        var amount = plugin.parsePoints(text == null ? "" : text.trim());
        var error = amount == null || amount <= 0
                ? "amount"
                : in ? deposit(player, bank, amount)
                : withdraw(player, bank, amount);
        openBank(player, bank, error == null
                ? lang.component(player, in ? "bank.deposited" : "bank.withdrawn",
                        "amount", plugin.formatPoints(player, amount), "bank", displayName(bank),
                        "balance", plugin.formatPoints(player,
                                ledger.get(bank).map(BankLedger.Bank::balance).orElse(0L)))
                : errorComponent(player, error));
    }

    private void member(Player player, String bank, String name, boolean add) {
        // The name must resolve to a known player who also holds an account. Otherwise the bank
        // reopens with the "account" error.
        var target = plugin.resolveKnownPlayer(name == null ? "" : name.trim());
        if (target == null || !plugin.hasAccount(target.getUniqueId())) {
            openBank(player, bank, errorComponent(player, "account"));
            return;
        }
        if (add) {
            editPolicy(player, bank, target.getUniqueId(), true);
            return;
        }
        var error = removeMember(player, bank, target);
        openBank(player, bank, error == null
                ? lang.component(player, "bank.member-removed", "player", plugin.displayName(target),
                        "bank", displayName(bank))
                : errorComponent(player, error));
    }

    /**
     * Offers each bank the player owns that the target has not joined yet. Choosing one leads into
     * the same invite dialog as the member field.
     */
    void openAddMember(Player player, Player target) {
        var buttons = new ArrayList<DialogButton>();
        for (var bank : ownedWithout(player.getUniqueId(), target.getUniqueId())) {
            buttons.add(new DialogButton(lang.component(player,
                    "bank.dialog-bank", "bank", bank.name(), "amount", plugin.formatPoints(player, bank.balance())),
                    (p, response) -> member(p, bank.name(), target.getName(), true)));
        }
        // When no bank qualifies, the "unknown" error is sent and no dialog opens.
        if (buttons.isEmpty()) {
            sendError(player, "unknown");
            return;
        }
        core.dialogs().open(plugin.owner(), player, new DialogRequest(lang.component(player,
                "bank.dialog-add-title", "player", target.getName()), List.of(DialogBody.plainMessage(
                lang.component(player, "bank.dialog-add-intro", "player", target.getName()))),
                List.of(), buttons, p -> p.isOnline() && plugin.owner().isEnabled(), () -> {}));
    }

    List<BankLedger.Bank> ownedWithout(UUID owner, UUID target) {
        // ledger.of can list banks the player has only joined, so the filter keeps the ones they
        // own and that the target is not already in.
        return ledger.of(owner).stream()
                .filter(b -> b.owner().equals(owner) && !b.member(target)).toList();
    }

    private String displayName(String bank) {
        // Returns the bank's stored name when it exists and otherwise echoes the input. Messages
        // therefore still work after a bank is closed.
        return ledger.get(bank).map(BankLedger.Bank::name).orElse(bank);
    }

    private void report(CommandSender sender, String error, String successKey, String bank) {
        if (error == null) {
            lang.send(sender, successKey, "bank", displayName(bank));
        } else {
            sendError(sender, error);
        }
    }

    private void sendError(CommandSender sender, String code) {
        core.compat().platform().sendMessage(sender, errorComponent(sender, code));
    }

    private Component errorComponent(CommandSender sender, String code) {
        // Builds the key "bank.error.<code>". For example, "full" becomes "bank.error.full", and
        // "max" is filled with maxMembers. Only the code "owned" uses maxOwned instead. Red is
        // applied only where the template sets no colour.
        return lang.component(sender, String.join(".", "bank", "error", code),
                "max", code.equals("owned") ? maxOwned() : maxMembers(),
                "currency", plugin.currencyName(lang.language(sender), false))
                .colorIfAbsent(NamedTextColor.RED);
    }

    /**
     * Each code listed here becomes a message key of the form "bank.error.<code>" through
     * errorComponent.
     */
    static final List<String> ERRORS = List.of(
            "amount", "unknown", "not-member", "not-owner", "full", "insufficient", "player-full",
            "owner-full", "name", "taken", "owned", "member", "members", "account", "invalid",
            "capacity", "storage", "deposit-denied", "spend-denied", "single-limit", "daily-limit");
}
