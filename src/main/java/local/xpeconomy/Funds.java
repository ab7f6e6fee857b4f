/*
 * Runs player-made fundraising goals in the points economy: a player opens a goal with a title,
 * target and deadline, others contribute points, and the goal is either paid to its owner once
 * fully funded or refunded donor by donor when cancelled or expired. Every contribution, payout
 * and refund moves points through the wallet and records the change in the FundBook while holding
 * the plugin's transaction lock, and undoes the wallet move if the book write throws. Settlement
 * that cannot finish because a recipient is at the balance limit stays in the book and is retried
 * on later runDue calls. The command and dialog methods call these operations and re-read the book
 * when a button is pressed, because the goal may have changed after the dialog opened.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class Funds {

    private final XPVaultEconomy plugin;
    private final API core;
    private final FundBook book;
    private final BankTransfers.Wallet wallet;
    private final Lang lang;

    Funds(XPVaultEconomy plugin, API core, FundBook book, BankTransfers.Wallet wallet) {
        this.plugin = plugin;
        this.core = core;
        this.book = book;
        this.wallet = wallet;
        this.lang = plugin.lang();
    }

    FundBook book() {
        return book;
    }

    boolean enabled() {
        return plugin.owner().getConfig().getBoolean("funds.enabled", true);
    }

    int maxPerPlayer() {
        // Clamped to 0..20, so a configured 50 becomes 20. At 0 the list never offers a create
        // button, and the limit is also handed to book.open.
        return Math.clamp(plugin.owner().getConfig().getInt("funds.max-per-player", 2), 0, 20);
    }

    int maxDays() {
        // Clamped to 1..365 days, with a default of 30.
        return Math.clamp(plugin.owner().getConfig().getInt("funds.max-days", 30), 1, 365);
    }

    long minTarget() {
        // Never below 1, so a configured 0 or a negative target still needs at least one point.
        return Math.max(1L, plugin.owner().getConfig().getLong("funds.min-target", 100L));
    }

    /** Returns the error key on failure, or null once the goal is publicly open. */
    String create(Player player, String title, long target, int days) {
        if (!enabled() || !book.readable()) return "fund.error.storage";
        // The legacy formatting character is turned into '&' before trimming. The length check
        // below applies to this cleaned text, and its limit of 48 matches the dialog's input
        // limit.
        String clean = title == null ? "" : title.replace('§', '&').strip();
        if (clean.isEmpty() || clean.length() > 48) return "fund.error.title";
        if (target < minTarget()) return "fund.error.target";
        if (days < 1 || days > maxDays()) return "fund.error.days";
        try {
            // The deadline is computed in long arithmetic, because days is multiplied by the long
            // FundBook.DAY. For example, 7 days puts it 604,800,000 ms after now.
            book.open(player.getUniqueId(), clean, target,
                    System.currentTimeMillis() + days * FundBook.DAY, maxPerPlayer());
            return null;
        } catch (IOException failure) {
            // The book reports a full quota only through the exception message "capacity". Any
            // other failure is reported as a storage error.
            return "capacity".equals(failure.getMessage())
                    ? "fund.error.capacity" : "fund.error.storage";
        }
    }

    // ---- Contribution announcements -----------------------------------

    private final Map<Integer, Long> recentDonations = new HashMap<>();

    /**
     * recentDonations maps a fund id to the total not yet announced to its owner. An entry exists
     * only while a delayed notice is scheduled.
     */
    private void notifyContribution(FundBook.Fund fund, long amount) {
        // Batch rapid contributions into a single notice to the owner
        // during bursts of donations to the same goal.
        if (recentDonations.merge(fund.id(), amount, Long::sum) != amount) {
            return; // a notice is already pending for this fund
        }
        // The task removes the entry when it fires, so the next donation starts a new batch.
        Bukkit.getScheduler().runTaskLater(plugin.owner(), () -> {
            Long total = recentDonations.remove(fund.id());
            if (total == null) return;
            if (book.get(fund.id()).isEmpty()) return; // closed before the notice fired
            // The owner is looked up when the task fires. An owner who is offline then gets no
            // digest, not even in the inbox.
            Player owner = Bukkit.getPlayer(fund.owner());
            if (owner != null) {
                lang.send(owner, "fund.digest", "title", fund.title(),
                        "amount", plugin.formatPoints(owner, total));
            }
        }, 200L); // ~10 seconds at 20 ticks/s
    }

    /**
     * Contributes to a goal, capped to what remains. The ledger change and the
     * book write are one transaction. Success announcements happen only after
     * the monitor is released.
     */
    String donate(Player player, int id, long amount) {
        if (!enabled() || !book.readable()) return "fund.error.storage";
        FundBook.Fund fund = book.get(id).orElse(null);
        if (fund == null) return "fund.error.unknown";
        if (amount <= 0) return "fund.error.amount";
        // The fund was read before taking the lock, so this cap can be stale; book.donate inside
        // the lock can still reject the gift as "closed" or "invalid". For example, with 40
        // missing, a request of 100 takes 40.
        long take = Math.min(amount, fund.missing());
        if (take <= 0) return "fund.error.unknown"; // reached/cancelled meanwhile
        UUID donor = player.getUniqueId();
        FundBook.Fund updated;
        synchronized (plugin.transactionLock()) {
            // The balance is checked and taken under the lock, so concurrent transactions cannot
            // spend the same points twice.
            long before = plugin.balance(player);
            if (before < take) return "fund.error.insufficient";
            TransactionResult taken = wallet.take(donor, take);
            if (!taken.success()) return "fund.error.insufficient";
            try {
                updated = book.donate(id, donor, take, System.currentTimeMillis(),
                        wallet.intent(donor, before, taken.balance()));
            } catch (IOException failure) {
                // If the book write fails, the points go back to the donor, with taken.balance()
                // passed as the balance expected after the take.
                TransactionResult refund = wallet.refund(donor, take, taken.balance());
                if (!refund.success()) {
                    plugin.owner().getLogger().severe("Donation of " + take + " by " + donor
                            + " not saved and refund failed; manual review required.");
                }
                // The book's exception message selects the error key: "closed" and "invalid" are
                // told apart from storage failures.
                return "closed".equals(failure.getMessage())
                        ? "fund.error.closed"
                        : "invalid".equals(failure.getMessage())
                        ? "fund.error.unknown" : "fund.error.storage";
            }
        }
        // Notices are sent after the lock is released, using the goal title from the pre-lock
        // snapshot.
        plugin.changed();
        lang.send(player, "fund.donated",
                "amount", plugin.formatPoints(player, take), "title", fund.title());
        Player owner = Bukkit.getPlayer(fund.owner());
        // A donation that fills the goal triggers an immediate payout, and any pending digest is
        // dropped. Otherwise a digest is queued only if the owner is online and is not the donor.
        if (updated.missing() == 0) {
            recentDonations.remove(fund.id());
            payout(updated); // the goal-met event supersedes any pending notice
        } else if (owner != null && !owner.equals(player)) {
            notifyContribution(fund, take);
        }
        return null;
    }

    /**
     * Maps a fund id to the donors already told they need room for a refund. It is cleared once
     * the goal leaves the book.
     */
    private final Map<Integer, Set<UUID>> refundNotices = new HashMap<>();

    /**
     * Pays a reached goal to its owner and closes it. Returns whether the goal
     * is closed; false means it is still open.
     */
    boolean payout(FundBook.Fund fund) {
        // The amount comes from the caller's snapshot, but the goal is re-checked inside the lock
        // before any points move.
        long raised = fund.raised();
        synchronized (plugin.transactionLock()) {
            if (book.get(fund.id()).isEmpty()) return true; // already settled
            long before = plugin.balance(plugin.player(fund.owner()));
            TransactionResult given = wallet.give(fund.owner(), raised);
            if (!given.success()) {
                // The owner is at the configured limit. Tell them once how
                // much space is needed; runDue retries the payout.
                long space = raised + before - plugin.maxBalance();
                // The notified flag is stored in the book, so the owner is not told again on later
                // retries.
                if (space > 0 && !fund.payoutNotified()) {
                    tell(fund.owner(), "fund.awaiting", "fund.awaiting",
                            "title", fund.title(), "space", space);
                    try {
                        book.payoutNotified(fund.id());
                    } catch (IOException failure) {
                        plugin.owner().getLogger().warning(
                                "Could not save payout notice for goal " + fund.id());
                    }
                }
                // The goal stays open and unpaid; runDue tries again later.
                return false;
            }
            try {
                // The payout is recorded together with the intent built from the owner's balance
                // before and after the payment.
                book.close(fund.id(),
                        List.of(wallet.intent(fund.owner(), before, given.balance())));
            } catch (IOException failure) {
                // If closing fails, the payment is taken back so the goal is not paid twice on the
                // next retry.
                if (!wallet.take(fund.owner(), raised).success()) {
                    plugin.owner().getLogger().severe("Fund #" + fund.id()
                            + " paid but not closed, and taking it back failed; manual review required.");
                }
                return false;
            }
        }
        plugin.changed();
        tell(fund.owner(), "fund.reached", "fund.reached-inbox",
                "title", fund.title(), "amount", raised);
        return true;
    }

    /**
     * Closes a goal: marks it cancelling if asked, then refunds every
     * contribution that fits under the donor's balance limit, donation by
     * donation, and leaves the rest waiting. runDue re-runs this until
     * nothing remains. Returns false when a refund could not be paid or saved.
     */
    boolean refundAll(FundBook.Fund fund, String reasonKey) {
        // The whole refund pass runs under the lock, so balances cannot change between the room
        // check and the payment.
        synchronized (plugin.transactionLock()) {
            try {
                if (book.get(fund.id()).isEmpty()) return true;
                // Cancelling replaces the snapshot with the book's updated goal. Expired goals use
                // the snapshot as given.
                if (reasonKey.equals("fund.cancelled")) fund = book.cancel(fund.id());
                // With no donations the goal is closed at once and the loop below does nothing.
                if (fund.donations().isEmpty()) {
                    book.close(fund.id(), List.of()); // cancelled before anyone gave
                }
                // Donations are keyed by the donor UUID as a string and parsed back for each
                // refund.
                for (var entry : fund.donations().entrySet()) {
                    UUID donor = UUID.fromString(entry.getKey());
                    long amount = entry.getValue();
                    long before = plugin.balance(plugin.player(donor));
                    // Uses the same room formula as payout; a positive result means the refund
                    // would push the donor past the limit.
                    long space = amount + before - plugin.maxBalance();
                    if (space > 0) {
                        // One notice per donor per closure: without this every
                        // later run would re-send it while waiting.
                        if (refundNotices.computeIfAbsent(fund.id(), key -> new HashSet<>()).add(donor)) {
                            tell(donor, "fund.refund-wait", "fund.refund-wait",
                                    "space", space, "title", fund.title());
                        }
                        // The donation stays in the book, so a later run can refund it once the
                        // donor has room.
                        continue;
                    }
                    TransactionResult result = wallet.give(donor, amount);
                    // Stops without undoing refunds already recorded; the remaining donors wait
                    // for the next run.
                    if (!result.success()) return false;
                    try {
                        book.refund(fund.id(), donor,
                                wallet.intent(donor, before, result.balance()));
                    } catch (IOException failure) {
                        // If the book write fails, the refund is taken back, and rethrowing sends
                        // control to the outer catch, which returns false.
                        if (!wallet.take(donor, amount).success()) {
                            plugin.owner().getLogger().severe("Fund refund rollback failed for "
                                    + donor + "; manual review required.");
                        }
                        throw failure;
                    }
                    plugin.changed();
                    // Each donor is told with the reason key in chat, or the key with "-inbox"
                    // appended when offline.
                    tell(donor, reasonKey, reasonKey + "-inbox",
                            "title", fund.title(), "amount", amount);
                }
                // While donors are still waiting the notice set is kept, so they are not told
                // twice; it is dropped only once the goal is gone.
                if (book.get(fund.id()).isEmpty()) refundNotices.remove(fund.id());
                return true;
            } catch (IOException failure) {
                return false;
            }
        }
    }

    /**
     * Online players get chatKey in chat; offline players get inboxKey through the core inbox with
     * the same placeholders.
     */
    private void tell(UUID player, String chatKey, String inboxKey,
                      Object... placeholders) {
        Player online = Bukkit.getPlayer(player);
        if (online != null) {
            lang.send(online, chatKey, placeholders);
            return;
        }
        core.message().inbox().send(plugin.owner(), player, inboxKey, placeholders);
    }

    /** Settles cancelled, reached and expired goals. */
    void runDue() {
        // Does nothing while the book cannot be read or the plugin is disabled.
        if (!book.readable() || !plugin.owner().isEnabled()) return;
        for (FundBook.Fund fund : book.all()) {
            try {
                // Cancelling is checked first, so a cancelled goal that is also fully funded is
                // refunded, not paid out.
                if (fund.cancelling()) refundAll(fund, "fund.cancelled");
                else if (fund.missing() == 0) payout(fund);
                else if (fund.deadline() <= System.currentTimeMillis()) {
                    refundAll(fund, "fund.expired");
                }
            } catch (RuntimeException failure) {
                plugin.owner().getLogger().severe("Fund #" + fund.id() + ": " + failure);
            }
        }
    }

    // ---- Command and dialogs -------------------------------------------

    boolean command(CommandSender sender, String[] args) {
        // The feature, storage and player checks run before any argument is read, and the method
        // always returns true.
        if (!enabled()) { lang.send(sender, "feature-off"); return true; }
        if (!book.readable()) { lang.send(sender, "fund.error.storage"); return true; }
        if (!(sender instanceof Player player)) {
            lang.send(sender, "common.players-only");
            return true;
        }
        // No argument behaves like "list".
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "", "list" -> openList(player, null);
            case "create" -> openCreate(player, null);
            case "cancel" -> {
                // An optional '#' is removed, and at most 9 digits are accepted, so the value
                // always fits in an int. For example, "#12" gives 12, while "abc" or extra
                // arguments give null.
                Integer id = args.length == 2 && args[1].replace("#", "").matches("\\d{1,9}")
                        ? Integer.valueOf(args[1].replace("#", "")) : null;
                FundBook.Fund fund = id == null ? null : book.get(id).orElse(null);
                // A missing goal and a goal the sender may not cancel both produce the same
                // unknown-goal message.
                if (fund == null || !(fund.owner().equals(player.getUniqueId())
                        || player.hasPermission("xpeconomy.admin"))) {
                    lang.send(player, "fund.error.unknown");
                } else {
                    confirmCancel(player, fund, 1);
                }
            }
            default -> lang.send(player, "fund.usage");
        }
        return true;
    }

    private Component describe(Player viewer, FundBook.Fund fund) {
        // A passed deadline shows as zero time left.
        long left = Math.max(0L, fund.deadline() - System.currentTimeMillis());
        // The target is floored at 1 so the division cannot fail, and the result is capped at 100.
        // For example, 250 of 1000 gives 25, and 1200 of 1000 gives 100.
        int percent = (int) Math.min(100L, fund.raised() * 100L / Math.max(1L, fund.target()));
        Component row = lang.component(viewer, "fund.row",
                "id", fund.id(), "title", fund.title(),
                "owner", plugin.displayName(plugin.player(fund.owner())),
                "raised", plugin.formatPoints(viewer, fund.raised()),
                "target", plugin.formatPoints(viewer, fund.target()),
                "percent", percent, "time", StandingOrders.remaining(left));
        // The refunding tag comes first, so a cancelling goal never shows the awaiting-payout
        // text.
        if (fund.cancelling()) {
            return row.append(Component.space())
                    .append(lang.component(viewer, "fund.refunding"));
        }
        if (fund.missing() == 0) {
            if (fund.owner().equals(viewer.getUniqueId())) {
                // Name the shortfall so the owner can make room themselves.
                return row.append(Component.space()).append(lang.component(viewer,
                        "fund.awaiting", "space",
                        Math.max(0L, fund.raised() + plugin.balance(viewer)
                                - plugin.maxBalance()), "title", fund.title()));
            }
            // Other viewers see only a waiting tag for a goal that is funded but not yet paid.
            return row.append(Component.space())
                    .append(lang.component(viewer, "fund.waiting"));
        }
        return row;
    }

    void openList(Player player, Component notice) {
        openList(player, notice, 1);
    }

    /** Confirms a cancellation of goal as it stood when the owner opened it. */
    private void confirmCancel(Player player, FundBook.Fund fund, int page) {
        // The summary counts donors and points from the snapshot that was passed in.
        Component summary = lang.component(player, "qol.refund",
                "title", fund.title(), "count", fund.donations().size(),
                "amount", plugin.formatPoints(player, fund.raised()));
        var keep = new DialogButton(lang.component(player, "qol.keep"),
                (p, r) -> openList(p, null, page));
        var cancel = new DialogButton(lang.component(player, "qol.cancel"), (p, r) -> {
            // Permissions are checked again on click, because they may have changed while the
            // dialog was open.
            if (!enabled() || !p.hasPermission("xpeconomy.fund")
                    || !(fund.owner().equals(p.getUniqueId())
                    || p.hasPermission("xpeconomy.admin"))) {
                lang.send(p, "common.no-permission");
                return;
            }
            FundBook.Fund current = book.get(fund.id()).orElse(null);
            if (current == null) {
                openList(p, lang.component(p, "fund.error.unknown"), page);
            } else if (!current.equals(fund)) {
                confirmCancel(p, current, page); // the goal changed meanwhile
            } else {
                // One attempt now; runDue retries whatever is left.
                openList(p, lang.component(p,
                        refundAll(current, "fund.cancelled")
                                ? book.get(current.id()).isPresent()
                                ? "fund.refunding" : "fund.cancel-done"
                                : "fund.error.storage",
                        "title", current.title()), page);
            }
        });
        // The dialog stays valid only while the player is online and the plugin is enabled.
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "qol.cancel"),
                List.of(DialogBody.plainMessage(summary)), List.of(),
                List.of(keep, cancel),
                p -> p.isOnline() && plugin.owner().isEnabled(), () -> { }));
    }

    private void openList(Player player, Component notice, int requested) {
        List<DialogBody> body = new ArrayList<>();
        if (notice != null) body.add(DialogBody.plainMessage(notice));
        body.add(DialogBody.plainMessage(lang.component(player, "fund.intro")));
        List<FundBook.Fund> funds = book.all();
        // Shows six goals per page; MenuPage receives the requested page and the total count.
        MenuPage page = new MenuPage(requested, funds.size(), 6);
        if (funds.isEmpty()) {
            body.add(DialogBody.plainMessage(lang.component(player, "fund.none")));
        }
        for (FundBook.Fund fund : page.rows(funds)) {
            body.add(DialogBody.plainMessage(describe(player, fund)));
        }
        List<DialogButton> buttons = new ArrayList<>();
        // The create button is hidden once the player holds as many goals as the limit allows.
        if (book.of(player.getUniqueId()).size() < maxPerPlayer()) {
            buttons.add(new DialogButton(lang.component(player, "fund.button-create"),
                    (p, r) -> openCreate(p, null)));
        }
        // Each goal on the page gets a donate button. Only its owner gets a cancel button here;
        // admins cancel through the command.
        for (FundBook.Fund f : page.rows(funds)) {
            buttons.add(new DialogButton(lang.component(player, "fund.button-donate",
                    "id", f.id(), "title", f.title()),
                    (p, r) -> openDonate(p, f.id(), page.number(), null)));
            if (f.owner().equals(player.getUniqueId())) {
                buttons.add(new DialogButton(lang.component(player, "fund.button-cancel",
                        "id", f.id()), (p, r) -> confirmCancel(p, f, page.number())));
            }
        }
        // Navigation buttons reopen this list at the chosen page number.
        page.navigate(buttons, lang, player, n -> openList(player, null, n));
        buttons.add(MenuButtons.back(core, plugin::openAccount));
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "fund.title"), body, List.of(), buttons,
                p -> p.isOnline() && plugin.owner().isEnabled(), () -> { },
                lang.plain(player, "fund.close"), 2));
    }

    void openCreate(Player player, Component error) {
        // Opens an empty form with a default of 7 days.
        openCreate(player, "", "", "7", error);
    }

    private void openCreate(Player player, String titleText, String targetText,
                            String daysText, Component error) {
        List<DialogBody> body = new ArrayList<>();
        if (error != null) body.add(DialogBody.plainMessage(error.colorIfAbsent(NamedTextColor.RED)));
        body.add(DialogBody.plainMessage(lang.component(player, "fund.create-intro",
                "min", plugin.formatPoints(player, minTarget()), "days", maxDays())));
        List<DialogInput> inputs = List.of(
                DialogInput.text("title", lang.component(player, "fund.input-title"))
                        .initial(titleText).maxLength(48).build(),
                DialogInput.text("target", lang.component(player, "fund.input-target"))
                        .initial(targetText).maxLength(12).build(),
                DialogInput.text("days", lang.component(player, "fund.input-days"))
                        .initial(daysText).maxLength(3).build());
        var save = new DialogButton(lang.component(player, "fund.button-open"), (p, r) -> {
            // parsePoints yields null for unparseable text, which is reported as a target error.
            Long target = plugin.parsePoints(String.valueOf(r.getText("target")).trim());
            int days;
            // Days that are not a number become -1, which create rejects as a days error.
            try { days = Integer.parseInt(String.valueOf(r.getText("days")).trim()); }
            catch (NumberFormatException bad) { days = -1; }
            String problem = target == null ? "fund.error.target"
                    : create(p, r.getText("title"), target, days);
            if (problem != null) {
                // Reopens the form with the player's entries kept and the error shown; the message
                // receives the min, days and max values to fill in.
                openCreate(p, r.getText("title"), r.getText("target"), r.getText("days"),
                        lang.component(p, problem, "min",
                                plugin.formatPoints(p, minTarget()), "days", maxDays(),
                                "max", maxPerPlayer()));
            } else {
                openList(p, lang.component(p, "fund.opened"));
            }
        });
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "fund.create-title"), body, inputs,
                List.of(save, MenuButtons.back(core, p -> openList(p, null))),
                p -> p.isOnline() && plugin.owner().isEnabled(), () -> { },
                lang.plain(player, "fund.close"), 2));
    }

    private void openDonate(Player player, int id, int page, Component error) {
        // Re-reads the goal, because the list that led here may be out of date.
        FundBook.Fund fund = book.get(id).orElse(null);
        if (fund == null) {
            openList(player, lang.component(player, "fund.error.unknown"), page);
            return;
        }
        List<DialogBody> body = new ArrayList<>();
        if (error != null) body.add(DialogBody.plainMessage(error.colorIfAbsent(NamedTextColor.RED)));
        body.add(DialogBody.plainMessage(describe(player, fund)));
        List<DialogInput> inputs = List.of(
                DialogInput.text("amount", lang.component(player, "transfer.amount",
                        "currency", plugin.currencyName(lang.language(player), false)))
                        .maxLength(12).build());
        var give = new DialogButton(lang.component(player, "fund.button-give"), (p, r) -> {
            Long amount = plugin.parsePoints(String.valueOf(r.getText("amount")).trim());
            // Unparseable amounts skip donate; any error reopens this dialog, and success returns
            // to the same list page.
            String problem = amount == null ? "fund.error.amount"
                    : donate(p, id, amount);
            if (problem != null) {
                openDonate(p, id, page, lang.component(p, problem));
            } else {
                openList(p, null, page);
            }
        });
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "fund.donate-title", "title", fund.title()),
                body, inputs,
                List.of(give, MenuButtons.back(core, p -> openList(p, null, page))),
                p -> p.isOnline() && plugin.owner().isEnabled(), () -> { },
                lang.plain(player, "fund.close"), 2));
    }
}
