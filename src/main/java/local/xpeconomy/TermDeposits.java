/*
 * Runs fixed-term deposits of player points. Terms and limits come from the plugin config, opening
 * moves the principal from the wallet into TermDepositBook, and closing pays principal plus any
 * interest back. open and close both run under the plugin's transaction lock and check balances
 * inside it. If the book write throws IOException, they reverse the wallet move and log a severe
 * message when that reversal also fails. runDue sweeps matured deposits and notifies owners in
 * chat or by inbox, while openList, openCreate and confirmEarly chain dialogs that end in open or
 * close.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Owns no balances or deposits itself: money lives in wallet and deposits in book, so only offers
 * and blocked are local in-memory state.
 */
final class TermDeposits {
    private final XPVaultEconomy plugin;
    private final API core;
    private final TermDepositBook book;
    private final BankTransfers.Wallet wallet;
    private final Lang lang;
    /**
     * Ids of deposits whose blocked payout was already announced. An id is removed only once its
     * deposit leaves the book, so a deposit still paying instalments keeps its entry.
     */
    private final Set<Integer> blocked = new HashSet<>();

    TermDeposits(XPVaultEconomy plugin, API core, TermDepositBook book, BankTransfers.Wallet wallet) {
        this.plugin = plugin;
        this.core = core;
        this.book = book;
        this.wallet = wallet;
        lang = plugin.lang();
        // Field initializers run before this body, so offers is already List.of() here and a
        // missing terms list leaves it empty, never null.
        reloadTerms();
    }

    TermDepositBook book() {
        return book;
    }

    boolean enabled() {
        return plugin.owner().getConfig().getBoolean("term-deposits.enabled", true);
    }

    /**
     * Replaced as a whole by reloadTerms with an immutable copy of TreeMap values, so offers are
     * always sorted by ascending days.
     */
    private List<TermDepositBook.Term> offers = List.of();

    List<TermDepositBook.Term> terms() {
        return offers;
    }

    /**
     * All or nothing: any unparsable entry or repeated day count keeps the previous offers. An
     * empty configured list is valid and clears the offers, which makes openCreate report
     * term.disabled.
     */
    void reloadTerms() {
        List<?> raw = plugin.owner().getConfig().getList("term-deposits.terms");
        if (raw == null) {
            plugin.owner().getLogger().warning("term-deposits.terms must be a list. Keeping previous offers.");
            return;
        }
        Map<Integer, TermDepositBook.Term> valid = new TreeMap<>();
        boolean invalid = false;
        for (Object entry : raw) {
            // Each entry is parsed as a one-element list so a warning can name the exact entry
            // that failed.
            List<TermDepositBook.Term> parsed = TermDepositBook.parseTerms(List.of(String.valueOf(entry)));
            // putIfAbsent returns the earlier term when two entries share a day count, so the
            // second one is flagged and the first is kept only in the discarded map.
            if (parsed.isEmpty() || valid.putIfAbsent(parsed.getFirst().days(), parsed.getFirst()) != null) {
                plugin.owner().getLogger().warning("Invalid or duplicate term-deposits.terms entry: " + entry);
                invalid = true;
            }
        }
        // Keep serving the previous offers when the configured list is
        // rejected.
        if (!invalid) offers = List.copyOf(valid.values());
    }

    long minimum() {
        // A zero or negative configured minimum becomes 1, so open always rejects a deposit of
        // zero.
        return Math.max(1, plugin.owner().getConfig().getLong("term-deposits.minimum", 100L));
    }

    int maxPerPlayer() {
        // Clamped to 0..50. A configured 80 becomes 50, and 0 makes open always fail with
        // term.error.capacity because size is never below 0.
        return Math.max(0, Math.min(50, plugin.owner().getConfig().getInt("term-deposits.max-per-player", 3)));
    }

    long interestCap() {
        // Negative configured values read as 0; the value is passed unchanged to Deposit.interest.
        return Math.max(0, plugin.owner().getConfig().getLong("term-deposits.interest-cap", 0L));
    }

    boolean earlyWithdrawal() {
        return plugin.owner().getConfig().getBoolean("term-deposits.early-withdrawal", true);
    }

    /**
     * Returns a translation key on failure or null on success. The cap comes from the caller, so
     * openCreate uses the same cap it showed in its confirmation.
     */
    String open(Player player, long amount, TermDepositBook.Term term, long cap) {
        if (!enabled() || !book.readable()) return "term.error.storage";
        if (amount < minimum()) return "term.error.minimum";
        if (book.of(player.getUniqueId()).size() >= maxPerPlayer()) return "term.error.capacity";
        UUID id = player.getUniqueId();
        synchronized (plugin.transactionLock()) {
            long before = plugin.balance(player);
            // Principal plus interest must fit under the balance ceiling.
            long interest = new TermDepositBook.Deposit(
                0, id, amount, term.rateBasisPoints(), 0, 0).interest(cap);
            // Compared as interest against maxBalance minus amount, so the two are never summed.
            // An amount above maxBalance makes the right side negative and always fails.
            if (interest > plugin.maxBalance() - amount) return "term.error.full";
            // The balance is read inside the lock, but take can still fail and is checked
            // separately.
            if (before < amount) return "term.error.insufficient";
            TransactionResult taken = wallet.take(id, amount);
            if (!taken.success()) return "term.error.insufficient";
            try {
                // days times TermDepositBook.DAY is computed in long: 30 days gives 2,592,000,000 ms,
                // which is past the int range. maxPerPlayer is passed again so the book can reject
                // with a "capacity" message.
                book.open(id, amount, term.rateBasisPoints(),
                    term.days() * TermDepositBook.DAY, System.currentTimeMillis(),
                    maxPerPlayer(), cap, wallet.intent(id, before, taken.balance()));
            } catch (IOException failure) {
                // Returns the principal taken above; when that also fails only a log line records
                // it, and the player still gets an error key.
                TransactionResult back = wallet.refund(id, amount, taken.balance());
                if (!back.success()) plugin.owner().getLogger().severe(
                    "Term deposit of " + amount + " for " + id + " not saved and refund failed; manual balance review required.");
                return "capacity".equals(failure.getMessage()) ? "term.error.capacity" : "term.error.storage";
            }
        }
        // Runs outside the lock and only after a deposit was stored.
        plugin.changed();
        return null;
    }

    /// Pays the deposit out, with interest when matured, and either closes it
    /// or records an instalment. Returns a translation-key error, or null on success.
    String close(UUID owner, TermDepositBook.Deposit deposit, boolean matured, boolean admin) {
        // The deposit is re-read by id inside the lock, so a stale copy from a dialog or a sweep
        // only supplies the id and the current paid amount is used.
        synchronized (plugin.transactionLock()) {
            deposit = book.get(deposit.id()).orElse(null);
            // A missing deposit and another player's deposit give the same key, unless admin skips
            // the owner check.
            if (deposit == null || (!admin && !deposit.owner().equals(owner))) return "term.error.unknown";
            // Early closing pays the principal only, with no interest.
            long interest = matured ? deposit.interest(interestCap()) : 0L;
            // amount 1000, interest 50 and paid 300 leave 750 outstanding.
            long outstanding = deposit.amount() + interest - deposit.paid();
            OfflinePlayer account = plugin.player(deposit.owner());
            long before = plugin.balance(account);
            long room = Math.max(0, plugin.maxBalance() - before);
            // A matured deposit worth more than the balance ceiling is paid
            // in instalments, each up to the room left in the account.
            long payout = matured && deposit.amount() + interest > plugin.maxBalance()
                ? Math.min(outstanding, room) : outstanding;
            // A full account leaves room 0 and so a payout of 0.
            if (payout <= 0) return "term.error.full";
            TransactionResult given = wallet.give(deposit.owner(), payout);
            if (!given.success()) return "term.error.full";
            try {
                PendingBookings.Intent intent = wallet.intent(deposit.owner(), before, given.balance());
                // Only a payout covering everything outstanding removes the deposit; any smaller
                // payout is recorded as an instalment.
                if (payout == outstanding) book.close(owner, deposit.id(), admin, intent);
                else book.instalment(deposit, interest, payout, intent);
            } catch (IOException failure) {
                // Takes the payout back. If that fails, the exception escapes to runDue, which
                // logs it, or to the confirmEarly callback.
                TransactionResult back = wallet.take(deposit.owner(), payout);
                if (!back.success()) {
                    plugin.owner().getLogger().severe(
                        "Term deposit #" + deposit.id() + " paid but not removed, and taking it back failed; manual review required.");
                    throw new IllegalStateException("Term deposit payout requires manual review");
                }
                // An "unknown" failure message means the book no longer holds the deposit.
                return "unknown".equals(failure.getMessage()) ? "term.error.unknown" : "term.error.storage";
            }
        }
        plugin.changed();
        return null;
    }

    /// Pays out matured deposits, interest included, and tells the owners.
    /// A blocked payout is announced once and retried on later passes.
    void runDue() {
        // Skipped while storage is unreadable or the plugin is disabled, so nothing is paid
        // against a book that cannot be written.
        if (!book.readable() || !plugin.owner().isEnabled()) return;
        for (TermDepositBook.Deposit deposit : book.matured(System.currentTimeMillis())) {
            // One bad account must not strand every later deposit.
            String error;
            try {
                // Runs as admin, so close skips the owner check; the owner is passed only for the
                // book's records.
                error = close(deposit.owner(), deposit, true, true);
            } catch (RuntimeException failure) {
                plugin.owner().getLogger().severe("Term deposit #" + deposit.id() + ": " + failure);
                continue;
            }
            // Uses the snapshot taken before close, because a fully paid deposit is no longer in
            // the book.
            long interest = deposit.interest(interestCap());
            Player online = plugin.player(deposit.owner()).getPlayer();
            Optional<TermDepositBook.Deposit> updated = book.get(deposit.id());
            // A deposit still present was paid in part; one gone whose snapshot already had paid
            // above zero received its last instalment. Both are reported as instalments, with 0
            // remaining in the second case.
            if (error == null && (updated.isPresent() || deposit.paid() > 0)) {
                if (updated.isEmpty()) blocked.remove(deposit.id());
                long remaining = updated.map(d -> d.amount() + d.interest(interestCap())
                    - d.paid()).orElse(0L);
                if (online != null) lang.send(online, "term.instalment",
                    "id", deposit.id(), "remaining", remaining);
                else inbox(deposit.owner(), "term.instalment",
                    "id", deposit.id(), "remaining", remaining);
                continue;
            }
            // A success reaching here paid an untouched deposit in a single payment.
            if (error == null) {
                blocked.remove(deposit.id());
                if (online != null) lang.send(online, "term.matured",
                    "id", deposit.id(), "amount", plugin.formatPoints(online, deposit.amount()),
                    "interest", plugin.formatPoints(online, interest));
                else inbox(deposit.owner(), "term.matured-inbox",
                    "id", deposit.id(), "amount", deposit.amount(), "interest", interest);
                continue;
            }
            // Only the first blockage is announced; the payout itself is
            // retried every pass without further noise.
            if (blocked.add(deposit.id())) {
                if (online != null) lang.send(online, "term.payout-blocked", "id", deposit.id());
                else inbox(deposit.owner(), "term.payout-blocked", "id", deposit.id());
            }
        }
    }

    private void inbox(UUID player, String key, Object... placeholders) {
        core.message().inbox().send(plugin.owner(), player, key, placeholders);
    }

    /**
     * Always returns true, sending term.usage itself for bad arguments. Feature, storage and
     * player checks run in that order before any subcommand.
     */
    boolean command(CommandSender sender, String[] args) {
        if (!enabled()) {
            lang.send(sender, "feature-off");
            return true;
        }
        if (!book.readable()) {
            lang.send(sender, "term.error.storage");
            return true;
        }
        if (!(sender instanceof Player player)) {
            lang.send(sender, "common.players-only");
            return true;
        }
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "", "list" -> openList(player, null);
            case "open", "new" -> openCreate(player, null);
            case "withdraw", "close" -> {
                // Exactly two arguments are needed. Every '#' is stripped, so "#42" gives 42, and
                // the 1 to 9 digit limit keeps Integer.valueOf within int range (999,999,999 at
                // most).
                Integer id = args.length == 2 && args[1].replace("#", "").matches("\\d{1,9}")
                    ? Integer.valueOf(args[1].replace("#", "")) : null;
                if (id == null) lang.send(player, "term.usage");
                else confirmEarly(player, id);
            }
            default -> lang.send(player, "term.usage");
        }
        return true;
    }

    private Component describe(Player viewer, TermDepositBook.Deposit d) {
        // Clamped to 0 for deposits that have matured but are not yet paid out. The interest shown
        // is the full-term figure.
        long left = Math.max(0, d.matures() - System.currentTimeMillis());
        return lang.component(viewer, "term.row",
            "id", d.id(), "amount", plugin.formatPoints(viewer, d.amount()),
            "interest", plugin.formatPoints(viewer, d.interest(interestCap())),
            "rate", TermDepositBook.percent(d.rateBasisPoints()),
            "time", StandingOrders.remaining(left));
    }

    void openList(Player player, Component notice) {
        if (!enabled()) {
            lang.send(player, "feature-off");
            return;
        }
        List<DialogBody> body = new ArrayList<>();
        // An optional notice from the previous action is shown above the intro.
        if (notice != null) body.add(DialogBody.plainMessage(notice));
        body.add(DialogBody.plainMessage(lang.component(player, "term.intro")));
        Component offers = Component.empty();
        List<TermDepositBook.Term> terms = terms();
        // Offers are joined with a newline between entries and none before the first.
        for (int i = 0; i < terms.size(); i++) offers = offers
            .append(i == 0 ? Component.empty() : Component.newline())
            .append(lang.component(player, "term.offer",
                "days", terms.get(i).days(), "rate", TermDepositBook.percent(terms.get(i).rateBasisPoints())));
        if (!terms.isEmpty()) body.add(DialogBody.plainMessage(offers));

        List<TermDepositBook.Deposit> deposits = book.of(player.getUniqueId());
        if (deposits.isEmpty()) {
            body.add(DialogBody.plainMessage(lang.component(player, "term.none")));
        } else {
            Component lines = Component.empty();
            for (int i = 0; i < deposits.size(); i++) lines = lines
                .append(i == 0 ? Component.empty() : Component.newline())
                .append(describe(player, deposits.get(i)));
            body.add(DialogBody.plainMessage(lines, 300));
        }

        List<DialogButton> buttons = new ArrayList<>();
        // The new-deposit button appears only below the per-player limit and while terms exist;
        // open rechecks both.
        if (deposits.size() < maxPerPlayer() && !terms.isEmpty())
            buttons.add(new DialogButton(lang.component(player, "term.button-new"),
                (p, r) -> openCreate(p, null)));
        // Adds one early-withdrawal button per deposit; confirmEarly checks the setting and
        // ownership again when pressed.
        if (earlyWithdrawal()) {
            for (TermDepositBook.Deposit d : deposits) buttons.add(new DialogButton(
                lang.component(player, "term.button-early", "id", d.id()),
                (p, r) -> confirmEarly(p, d.id())));
        }
        buttons.add(MenuButtons.back(core, plugin::openAccount));
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
            lang.component(player, "term.title"), body, List.of(), buttons,
            p -> p.isOnline() && plugin.owner().isEnabled(), () -> { },
            lang.plain(player, "term.close"), 2));
    }

    void openCreate(Player player, Component error) {
        List<TermDepositBook.Term> terms = terms();
        if (terms.isEmpty()) {
            lang.send(player, "term.disabled");
            return;
        }
        List<DialogBody> body = new ArrayList<>();
        // Error text is red unless the component already has a colour.
        if (error != null) body.add(DialogBody.plainMessage(error.colorIfAbsent(NamedTextColor.RED)));
        body.add(DialogBody.plainMessage(lang.component(player, "term.create-intro",
            "min", plugin.formatPoints(player, minimum()),
            "balance", plugin.formatPoints(player, plugin.balance(player)))));
        List<DialogInput> inputs = List.of(DialogInput.text("amount",
            lang.component(player, "transfer.amount",
                "currency", plugin.currencyName(lang.language(player), false))).maxLength(12).build());
        List<DialogButton> buttons = new ArrayList<>();
        for (TermDepositBook.Term term : terms) {
            buttons.add(new DialogButton(lang.component(player, "term.button-term",
                "days", term.days(), "rate", TermDepositBook.percent(term.rateBasisPoints())), (p, r) -> {
                    // String.valueOf keeps trim from failing when the input has no value.
                    Long amount = plugin.parsePoints(String.valueOf(r.getText("amount")).trim());
                    // Only non-positive amounts are rejected here; the configured minimum is
                    // enforced later by open.
                    if (amount == null || amount <= 0) {
                        openCreate(p, lang.component(p, "term.error.amount"));
                        return;
                    }
                    // The cap is read once, so the interest previewed and the interest open checks
                    // use the same value.
                    long cap = interestCap();
                    long interest = new TermDepositBook.Deposit(
                        0, p.getUniqueId(), amount, term.rateBasisPoints(), 0, 0).interest(cap);
                    core.dialogs().confirm(plugin.owner(), p,
                        lang.plain(p, "term.confirm-title"),
                        lang.plain(p, "term.confirm",
                            "amount", plugin.formatPoints(p, amount),
                            "days", term.days(),
                            "interest", plugin.formatPoints(p, interest),
                            "rate", TermDepositBook.percent(term.rateBasisPoints())),
                        () -> {
                            String problem = open(p, amount, term, cap);
                            // Every error key gets both the min and max placeholders, since which
                            // key comes back is unknown until open returns.
                            if (problem != null) openCreate(p, lang.component(p, problem,
                                "min", plugin.formatPoints(p, minimum()), "max", maxPerPlayer()));
                            else openList(p, lang.component(p, "term.opened",
                                "amount", plugin.formatPoints(p, amount), "days", term.days()));
                        }, () -> openCreate(p, null),
                        q -> q.isOnline() && plugin.owner().isEnabled());
                }));
        }
        buttons.add(MenuButtons.back(core, p -> openList(p, null)));
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
            lang.component(player, "term.create-title"), body, inputs, buttons,
            p -> p.isOnline() && plugin.owner().isEnabled(), () -> { },
            lang.plain(player, "term.close"), 2));
    }

    private void confirmEarly(Player player, int id) {
        if (!earlyWithdrawal()) {
            lang.send(player, "term.error.early");
            return;
        }
        // The ownership filter makes another player's deposit look the same as a missing one.
        Optional<TermDepositBook.Deposit> deposit = book.get(id)
            .filter(d -> d.owner().equals(player.getUniqueId()));
        if (deposit.isEmpty()) {
            lang.send(player, "term.error.unknown");
            return;
        }
        // A deposit already paid in part only reports what remains.
        if (deposit.get().paid() > 0) {
            lang.send(player, "term.instalment", "id", id, "remaining",
                deposit.get().amount() + deposit.get().interest(interestCap()) - deposit.get().paid());
            return;
        }
        core.dialogs().confirm(plugin.owner(), player,
            lang.plain(player, "term.early-title"),
            lang.plain(player, "term.early-question",
                "id", id, "amount", plugin.formatPoints(player, deposit.get().amount()),
                "interest", plugin.formatPoints(player, deposit.get().interest(interestCap()))),
            () -> {
                // Maturity is judged when the player confirms, so a deposit that matured while the
                // dialog was open earns interest.
                boolean matured = deposit.get().matures() <= System.currentTimeMillis();
                String error = close(player.getUniqueId(), deposit.get(), matured, false);
                Optional<TermDepositBook.Deposit> remaining = book.get(id);
                // A deposit still present after a successful close received only an instalment.
                if (error == null && remaining.isPresent()) {
                    TermDepositBook.Deposit d = remaining.get();
                    openList(player, lang.component(player, "term.instalment", "id", id,
                        "remaining", d.amount() + d.interest(interestCap()) - d.paid()));
                } else {
                    // The success message shows the principal from the snapshot, not any interest
                    // paid.
                    openList(player, error == null
                        ? lang.component(player, "term.withdrawn", "id", id,
                            "amount", plugin.formatPoints(player, deposit.get().amount()))
                        : lang.component(player, error));
                }
            },
            () -> openList(player, null),
            p -> p.isOnline() && plugin.owner().isEnabled());
    }
}
