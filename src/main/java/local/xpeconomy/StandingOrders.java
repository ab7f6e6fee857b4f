/*
 * Coordinates a standing-order ledger in which one player pays another a fixed amount of points on
 * a repeating interval, on top of the StandingOrderBook and the plugin's account helpers. Chat
 * subcommands and dialog buttons lead to prepare, confirmation dialogs, then create, change or
 * edit on the book. runDue executes due orders and turns each outcome into messages for whichever
 * party is online. Downtime handling must succeed before any run proceeds, and the scheduleReady
 * flag carries that state between afterDowntime and runDue. On join, a player gets a summary of
 * missed dates, which is then acknowledged in the book.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Orchestration layer for the standing-order ledger: creation, listing,
 * management, downtime handling, due-order runs with notices and the
 * summary of missed dates.
 */
final class StandingOrders {
	private final XPVaultEconomy plugin;
	private final API core;
	/**
	 * All order state lives in the book; this class only reads snapshots from it and asks it to
	 * change, and it maps the book's IOException message codes to language keys.
	 */
	private final StandingOrderBook book;
	private final Lang lang;

	StandingOrders(final XPVaultEconomy plugin, final API core, final StandingOrderBook book) {
		this.plugin = plugin;
		this.core = core;
		this.book = book;
		this.lang = plugin.lang();
	}

	StandingOrderBook book() {
		return this.book;
	}

	boolean enabled() {
		return this.plugin.owner().getConfig().getBoolean("standing-orders.enabled", true);
	}

	/**
	 * Clamped to 0..100, default 10. At 0 the capacity check in prepare always fails, because any
	 * list size is >= 0, and openList offers no "new" button.
	 */
	int maxPerPlayer() {
		return Math.max(0, Math.min(100, this.plugin.owner().getConfig().getInt("standing-orders.max-per-player", 10)));
	}

	/**
	 * Clamped to 1..525,600 minutes, then converted to milliseconds; the default 60 becomes
	 * 3,600,000 ms. This value is both the floor that parseInterval enforces and the text shown in
	 * error and intro messages.
	 */
	long minimumInterval() {
		return Math.max(1, Math.min(525_600, this.plugin.owner().getConfig()
				.getLong("standing-orders.minimum-interval-minutes", 60))) * StandingOrderBook.MINUTE;
	}

	/**
	 * Clamped to 0..100, default 3, and handed to the book's run as the failure count at which an
	 * order gets paused.
	 */
	int pauseAfter() {
		return Math.max(0, Math.min(100, this.plugin.owner().getConfig()
				.getInt("standing-orders.pause-after-failures", 3)));
	}

	/* ------------------------------------------------------------------
	 * Due-order run with debit notice
	 * ------------------------------------------------------------------ */

	/** Executes due orders and informs payer and payee. */
	void runDue() {
		// The plugin-enabled check matters because create and other delayed callbacks also call
		// this method, possibly after shutdown has started.
		if (!this.enabled() || !this.book.readable() || !this.plugin.owner().isEnabled()) {
			return;
		}
		// Retry the downtime handling first; no order runs while it keeps failing.
		if (!this.scheduleReady) {
			this.afterDowntime();
		}
		if (!this.scheduleReady) {
			return;
		}
		// The payment lambda returns a message key on failure. Any RuntimeException from
		// standingPayment is logged and turned into the "standing.error.review" key, so it never
		// escapes into the book's run. The last argument is a predicate that is true when the
		// payer is not online.
		final List<StandingOrderBook.Outcome> outcomes = this.book.runDue(System.currentTimeMillis(), order -> {
			try {
				return this.plugin.standingPayment(order);
			} catch (final RuntimeException failure) {
				this.plugin.owner().getLogger()
						.severe("Standing order #" + order.id() + " needs an admin's review: " + failure);
				return "standing.error.review";
			}
		}, this.pauseAfter(), message -> this.plugin.owner().getLogger().warning(message),
				payer -> this.plugin.player(payer).getPlayer() == null);
		// Notices are sent only after the book has finished the whole run and returned its
		// outcomes.
		for (final StandingOrderBook.Outcome outcome : outcomes) {
			this.notify(outcome);
		}
	}

	/** Informs the online payer and payee about a payment or a failure. */
	private void notify(final StandingOrderBook.Outcome outcome) {
		final StandingOrderBook.Order order = outcome.order();
		// Either player may be offline, so both lookups can be null. The payee's display name is
		// resolved anyway because the payer's messages need it.
		final Player payer = this.plugin.player(order.payer()).getPlayer();
		final Player payee = this.plugin.player(order.payee()).getPlayer();
		final String payeeName = this.plugin.displayName(this.plugin.player(order.payee()));
		// A null error means the payment went through. finished() selects the wording for the
		// final run of a limited order.
		if (outcome.error() == null) {
			if (payer != null) {
				this.lang.send(payer, outcome.finished() ? "standing.paid-last" : "standing.paid", "id",
						order.id(), "amount", this.plugin.formatPoints(payer, order.amount()), "player", payeeName);
			}
			// The payee gets the amount, the payer's name and a button to their account.
			if (payee != null) {
				this.core.compat().platform().sendMessage(payee,
						this.lang.component(payee, "standing.received",
								"amount", this.plugin.formatPoints(payee, order.amount()),
								"player", this.plugin.displayName(this.plugin.player(order.payer())))
								.append(Component.space()).append(this.plugin.accountButton(payee)));
			}
		} else if (payer != null) {
			// Failures reach only the payer, never the payee. The text turns red unless the
			// language entry already sets a color, and it carries a button that opens the order
			// list. paused() picks the wording for an order the book paused during this run.
			this.core.compat().platform().sendMessage(payer, this.lang
					.component(payer, outcome.paused() ? "standing.failed-paused" : "standing.failed",
							"id", order.id(), "player", payeeName, "reason", this.lang.component(payer, outcome.error()))
					.colorIfAbsent(NamedTextColor.RED).append(Component.space()).append(this.listButton(payer)));
		}
	}

	/* ------------------------------------------------------------------
	 * Join: missed dates and downtime skip
	 * ------------------------------------------------------------------ */

	void join(final Player player) {
		// Null means there is nothing to report for this player.
		final StandingOrderBook.Missed notice = this.book.missed(player.getUniqueId());
		if (notice == null) {
			return;
		}
		this.lang.send(player, "standing.missed-summary", "count", notice.count(),
				"first", Instant.ofEpochMilli(notice.firstDue()), "last", Instant.ofEpochMilli(notice.lastDue()),
				"pauses", notice.pauses());
		// Acknowledgement comes only after the summary is sent. If it fails, the failure is only
		// logged, and the book has not been told that the notice was shown.
		try {
			this.book.acknowledgeNotice(player.getUniqueId(), notice);
		} catch (final IOException failure) {
			this.plugin.owner().getLogger().warning("Standing-order notice acknowledgment failed: " + failure);
		}
	}

	/** Set false if the last downtime handling failed. */
	private boolean scheduleReady = true;

	/** Skips the dates missed during downtime. */
	void afterDowntime() {
		// On success the flag opens the way for runDue. On failure runDue calls this method again
		// on every tick and executes nothing until it succeeds.
		try {
			this.book.skipDowntime(System.currentTimeMillis());
			this.scheduleReady = true;
		} catch (final IOException failure) {
			this.scheduleReady = false;
			this.plugin.owner().getLogger().warning("Standing orders could not skip missed dates: " + failure);
		}
	}

	/* ------------------------------------------------------------------
	 * Command surface
	 * ------------------------------------------------------------------ */

	boolean command(final CommandSender sender, final String[] args) {
		// The checks run in order: feature switch, storage readable, sender is a player. The
		// method always returns true, so each failure is answered with its own message.
		if (!this.enabled()) {
			this.lang.send(sender, "feature-off");
			return true;
		}
		if (!this.book.readable()) {
			this.lang.send(sender, "standing.error.storage");
			return true;
		}
		if (!(sender instanceof Player player)) {
			this.lang.send(sender, "common.players-only");
			return true;
		}
		// Lowercasing with Locale.ROOT keeps the English and German aliases matching regardless of
		// the server locale. No argument opens the dialog instead of chat output.
		final String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
		switch (subcommand) {
			case "" -> this.openList(player, null);
			case "list", "liste" -> this.list(player);
			case "add", "neu" -> {
				// The expected form is add <player> <amount> <interval> [runs]. When runs is
				// omitted, prepare receives an empty string.
				if (args.length < 4 || args.length > 5) {
					this.lang.send(player, "standing.usage");
					return true;
				}
				final String error = this.prepare(player, args[1], args[2], args[3], args.length == 5 ? args[4] : "");
				if (error != null) {
					// Every error key receives min and max placeholders, so each message can show
					// the interval floor or the capacity.
					this.core.compat().platform().sendMessage(player, this.lang.component(player, error,
							"min", StandingOrderBook.formatInterval(this.minimumInterval()),
							"max", this.maxPerPlayer()).colorIfAbsent(NamedTextColor.RED));
				}
			}
			case "cancel", "pause", "resume", "löschen", "pausieren", "fortsetzen" -> {
				// An optional '#' is stripped, as in "#12". Limiting the id to 1..9 digits keeps
				// Integer.valueOf within int range, since the largest accepted value is
				// 999,999,999.
				final Integer id = args.length == 2 && args[1].replace("#", "").matches("\\d{1,9}")
						? Integer.valueOf(args[1].replace("#", "")) : null;
				if (id == null) {
					this.lang.send(player, "standing.usage");
					return true;
				}
				// Cancelling from chat never acts directly; it always goes through the
				// confirmation dialog.
				if (subcommand.equals("cancel") || subcommand.equals("löschen")) {
					this.confirmCancel(player, id);
					return true;
				}
				// change receives the raw subcommand. "pause" and "pausieren" pause the order, and
				// "resume" and "fortsetzen" fall to its resume branch.
				final String error = this.change(player, id, subcommand);
				if (error != null) {
					this.lang.send(player, error);
				}
			}
			default -> this.lang.send(player, "standing.usage");
		}
		return true;
	}

	/** Validates and confirms a new order; returns an error message key. */
	private String prepare(final Player player, final String targetName, final String amountText,
						   final String intervalText, final String runsText) {
		// Checks run from cheapest to most stateful and stop at the first error key. Returning
		// null means only that the confirm dialog was opened; the order is created later, in
		// create, if the player confirms.
		final OfflinePlayer target = this.plugin.resolveKnownPlayer(targetName == null ? "" : targetName.trim());
		if (target == null || !this.plugin.hasAccount(target.getUniqueId())) {
			return "common.unknown-account";
		}
		if (target.getUniqueId().equals(player.getUniqueId())) {
			return "pay.self";
		}
		final Long amount = this.plugin.parsePoints(amountText == null ? "" : amountText.trim());
		if (amount == null || amount <= 0) {
			return "standing.error.amount";
		}
		final Long interval = StandingOrderBook.parseInterval(intervalText, this.minimumInterval());
		if (interval == null) {
			return "standing.error.interval";
		}
		final Integer runs = StandingOrderBook.parseRuns(runsText);
		if (runs == null) {
			return "standing.error.runs";
		}
		// This capacity check and the balance check below only give early feedback. The book
		// enforces capacity again in create, and the balance is checked only for the first amount.
		if (this.book.of(player.getUniqueId()).size() >= this.maxPerPlayer()) {
			return "standing.error.capacity";
		}
		if (this.plugin.balance(player) < amount) {
			return "standing.error.insufficient";
		}
		final String name = this.plugin.displayName(target);
		final String every = StandingOrderBook.formatInterval(interval);
		// A negative runs value is shown as unlimited.
		final String count = runs < 0 ? this.lang.plain(player, "standing.runs-unlimited")
				: this.lang.plain(player, "standing.runs-count", "runs", runs);
		// The dialog closes if the player goes offline or the plugin is disabled. Cancelling does
		// nothing.
		this.core.dialogs().confirm(this.plugin.owner(), player,
				this.lang.plain(player, "standing.confirm-title"),
				this.lang.plain(player, "standing.confirm", "amount", this.plugin.formatPoints(player, amount),
						"player", name, "interval", every, "runs", count),
				() -> this.create(player, target, amount, interval, runs),
				() -> { }, p -> p.isOnline() && this.plugin.owner().isEnabled());
		return null;
	}

	private void create(final Player player, final OfflinePlayer target, final long amount,
						final long interval, final int runs) {
		// The permission is checked again because the player confirms some time after the command
		// was issued and could have lost it in between.
		if (!player.hasPermission("xpeconomy.standing")) {
			this.lang.send(player, "common.no-permission");
			return;
		}
		final long now = System.currentTimeMillis();
		final StandingOrderBook.Order order;
		try {
			// now is passed twice, and the book receives the limit again so it can refuse an order
			// that would exceed capacity at the moment of writing.
			order = this.book.create(player.getUniqueId(), target.getUniqueId(), amount, interval, runs,
					now, now, this.maxPerPlayer());
		} catch (final IOException failure) {
			// The book reports refusals through the exception message. "capacity" and "self" map
			// to their own keys, and anything else counts as a storage failure.
			final String code = failure.getMessage();
			this.lang.send(player, "capacity".equals(code) ? "standing.error.capacity"
					: "self".equals(code) ? "pay.self" : "standing.error.storage", "max", this.maxPerPlayer());
			return;
		}
		this.lang.send(player, "standing.created", "id", order.id(),
				"amount", this.plugin.formatPoints(player, amount), "player", this.plugin.displayName(target),
				"interval", StandingOrderBook.formatInterval(interval));
		// Runs due orders right away, so an order whose first date is already reached is handled
		// now instead of at the next scheduled run.
		this.runDue();
		this.plugin.changed();
	}

	/** Cancellation always asks first, showing the affected order. */
	private void confirmCancel(final Player player, final int id) {
		// Only the payer or an admin may cancel. For anyone else the reply uses the same key as
		// for an id that does not exist.
		final StandingOrderBook.Order order = this.book.get(id).orElse(null);
		if (order == null || !(order.payer().equals(player.getUniqueId())
				|| player.hasPermission("xpeconomy.admin"))) {
			this.lang.send(player, "standing.error.unknown");
			return;
		}
		this.core.dialogs().confirm(this.plugin.owner(), player,
				this.lang.plain(player, "standing.dialog-cancel", "id", id),
				this.lang.plain(player, "standing.cancel-preview",
						"player", this.plugin.displayName(this.plugin.player(order.payee())),
						"amount", this.plugin.formatPoints(player, order.amount()),
						"date", Instant.ofEpochMilli(order.nextDue())),
				() -> {
					// Re-read so the dialog cannot cancel a changed order.
					if (!order.equals(this.book.get(id).orElse(null))) {
						// If the order changed or disappeared while the dialog was open, the
						// dialog is shown again with fresh data. For an order that is gone, the
						// new call ends in "standing.error.unknown".
						this.confirmCancel(player, id);
						return;
					}
					final String error = this.change(player, id, "cancel");
					// After confirming, the player returns to the list, with the error shown as a
					// notice if cancellation failed.
					this.openList(player, error == null ? null : this.lang.component(player, error));
				},
				() -> this.openList(player, null),
				p -> this.enabled() && p.isOnline() && p.hasPermission("xpeconomy.standing"));
	}

	/** Returns an error message key, null on success. */
	private String change(final Player player, final int id, final String action) {
		// The admin flag is passed to the book, which decides whether this player may act on an
		// order it does not pay.
		final boolean admin = player.hasPermission("xpeconomy.admin");
		try {
			switch (action) {
				case "cancel", "löschen" -> {
					this.book.cancel(player.getUniqueId(), id, admin);
					this.lang.send(player, "standing.cancelled", "id", id);
				}
				case "pause", "pausieren" -> {
					this.book.pause(player.getUniqueId(), id, true, admin, System.currentTimeMillis());
					this.lang.send(player, "standing.paused", "id", id);
				}
				// Every action other than cancel or pause resumes, including "resume" and
				// "fortsetzen".
				default -> {
					this.book.pause(player.getUniqueId(), id, false, admin, System.currentTimeMillis());
					this.lang.send(player, "standing.resumed", "id", id);
				}
			}
		} catch (final IOException failure) {
			// The message "unknown" means the book found no order this player may change. Any
			// other IOException is treated as a storage failure.
			return "unknown".equals(failure.getMessage()) ? "standing.error.unknown" : "standing.error.storage";
		}
		return null;
	}

	/* ------------------------------------------------------------------
	 * Listing
	 * ------------------------------------------------------------------ */

	/** One order as a single status line. */
	private Component describe(final CommandSender viewer, final StandingOrderBook.Order order) {
		final long now = System.currentTimeMillis();
		// For a paused order the line shows a date, not a countdown. If the stored due date has
		// already passed, the book's following() derives a date from that stale due date, the
		// interval and now. An active order shows its remaining time, clamped at zero once it is
		// overdue.
		final String state = order.paused()
				? this.lang.plain(viewer, "standing.state-paused") + " · "
						+ Instant.ofEpochMilli(order.nextDue() > now ? order.nextDue()
								: StandingOrderBook.following(order.nextDue(), order.intervalMillis(), now))
				: this.lang.plain(viewer, "standing.state-next", "time",
						remaining(Math.max(0, order.nextDue() - now)));
		final String runs = order.runsLeft() < 0 ? this.lang.plain(viewer, "standing.runs-unlimited")
				: this.lang.plain(viewer, "standing.runs-count", "runs", order.runsLeft());
		Component line = this.lang.component(viewer, "standing.row",
				"id", order.id(), "player", this.plugin.displayName(this.plugin.player(order.payee())),
				"amount", this.plugin.formatPoints(viewer, order.amount()),
				"interval", StandingOrderBook.formatInterval(order.intervalMillis()),
				"runs", runs, "state", state);
		// The last failure recorded on the order, if any, is appended as a translated reason.
		if (order.lastError() != null) {
			line = line.append(Component.space()).append(this.lang.component(viewer, "standing.last-error",
					"reason", this.lang.component(viewer, order.lastError())));
		}
		return line;
	}

	/**
	 * Drops the smallest unit once a larger one is present. 59,999 ms gives "<1m". 5,400,000 ms is
	 * 90 minutes and gives "1h 30m". 90,060,000 ms is 1,501 minutes, which is 1 day, 1 hour and 1
	 * minute, and gives "1d 1h".
	 */
	static String remaining(final long millis) {
		final long minutes = millis / StandingOrderBook.MINUTE;
		if (minutes < 1) {
			return "<1m";
		}
		final long days = minutes / 1440;
		final long hours = (minutes % 1440) / 60;
		final long rest = minutes % 60;
		if (days > 0) {
			return days + "d" + (hours > 0 ? " " + hours + "h" : "");
		}
		if (hours > 0) {
			return hours + "h" + (rest > 0 ? " " + rest + "m" : "");
		}
		return rest + "m";
	}

	/**
	 * Outgoing orders come with clickable pause/resume and cancel commands. Incoming orders are
	 * shown read-only.
	 */
	private void list(final Player player) {
		final List<StandingOrderBook.Order> orders = this.book.of(player.getUniqueId());
		final List<StandingOrderBook.Order> incoming = this.book.toPayee(player.getUniqueId());
		if (orders.isEmpty() && incoming.isEmpty()) {
			this.lang.send(player, "standing.none");
			return;
		}
		if (!orders.isEmpty()) {
			this.lang.send(player, "standing.list-header", "count", orders.size(), "max", this.maxPerPlayer());
		}
		for (final StandingOrderBook.Order order : orders) {
			// Each button runs the matching /economy standing subcommand with the order id, so a
			// click passes through command() again, including the confirmation for cancel.
			final Component line = this.describe(player, order).append(Component.space()).append(this.core.message().chat().command(
							this.lang.plain(player, order.paused() ? "standing.button-resume" : "standing.button-pause"),
							this.lang.plain(player, "standing.button-hover"),
							"/economy standing " + (order.paused() ? "resume " : "pause ") + order.id()))
					.append(Component.space()).append(this.core.message().chat().command(
							this.lang.plain(player, "standing.button-cancel"),
							this.lang.plain(player, "standing.button-hover"),
							"/economy standing cancel " + order.id()));
			this.core.compat().platform().sendMessage(player, line);
		}
		if (!incoming.isEmpty()) {
			// Second section: standing orders paying this player.
			this.lang.send(player, "standing.incoming-header", "count", incoming.size());
			for (final StandingOrderBook.Order order : incoming) {
				this.lang.send(player, "standing.incoming-row",
						"player", this.plugin.displayName(this.plugin.player(order.payer())),
						"amount", this.plugin.formatPoints(player, order.amount()),
						"interval", StandingOrderBook.formatInterval(order.intervalMillis()),
						"state", order.paused() ? this.lang.plain(player, "standing.state-paused")
								: this.lang.plain(player, "standing.state-active"));
			}
		}
	}

	/**
	 * Opens the dialog list without a notice; used in failure messages.
	 */
	private Component listButton(final Player player) {
		return this.core.message().chat().button(this.lang.plain(player, "standing.button-list"),
				this.lang.plain(player, "standing.button-list-hover"), p -> this.openList(p, null));
	}

	/* ------------------------------------------------------------------
	 * Dialogs
	 * ------------------------------------------------------------------ */

	/** Overview with management and back to account. */
	void openList(final Player player, final Component notice) {
		// The notice, usually an error from the previous action, is shown above the intro.
		if (!this.enabled()) {
			this.lang.send(player, "feature-off");
			return;
		}
		final List<DialogBody> body = new ArrayList<>();
		if (notice != null) {
			body.add(DialogBody.plainMessage(notice));
		}
		body.add(DialogBody.plainMessage(this.lang.component(player, "standing.dialog-intro")));
		final List<StandingOrderBook.Order> orders = this.book.of(player.getUniqueId());
		if (orders.isEmpty()) {
			body.add(DialogBody.plainMessage(this.lang.component(player, "standing.none")));
		}
		Component lines = Component.empty();
		// Builds one multi-line body entry with a newline before every order except the first.
		for (int i = 0; i < orders.size(); i++) {
			lines = lines.append(i == 0 ? Component.empty() : Component.newline())
					.append(this.describe(player, orders.get(i)));
		}
		if (!orders.isEmpty()) {
			body.add(DialogBody.plainMessage(lines, 300));
		}
		final long incoming = this.book.toPayee(player.getUniqueId()).stream()
				.filter(o -> !o.paused()).count();
		if (incoming > 0) {
			// Only active incoming orders are counted.
			body.add(DialogBody.plainMessage(this.lang.component(player, "standing.dialog-incoming",
					"count", incoming)));
		}
		final List<DialogButton> buttons = new ArrayList<>();
		// The "new" button appears only while the player is below the configured limit.
		if (orders.size() < this.maxPerPlayer()) {
			buttons.add(new DialogButton(this.lang.component(player, "standing.dialog-new"),
					(p, response) -> this.openCreate(p, "", null)));
		}
		// Each button captures the order as it was when the dialog was built. Its paused() state
		// at that moment decides whether the button pauses or resumes, and the list is reopened
		// afterwards to show the result.
		for (final StandingOrderBook.Order order : orders) {
			buttons.add(new DialogButton(this.lang.component(player,
					order.paused() ? "standing.dialog-resume" : "standing.dialog-pause", "id", order.id()),
					(p, response) -> {
						final String error = this.change(p, order.id(), order.paused() ? "resume" : "pause");
						this.openList(p, error == null ? null : this.lang.component(p, error));
					}));
			buttons.add(new DialogButton(this.lang.component(player, "standing.dialog-cancel", "id", order.id()),
					(p, response) -> this.confirmCancel(p, order.id())));
		}
		// Jede Order auch bearbeitbar (Empfänger, Betrag, Intervall).
		for (final StandingOrderBook.Order order : orders) {
			buttons.add(new DialogButton(this.lang.component(player, "standing.edit", "id", order.id()),
					(p, r) -> this.edit(p, order)));
		}
		// The back button leads to the account dialog.
		buttons.add(MenuButtons.back(this.core, this.plugin::openAccount));
		this.core.dialogs().open(this.plugin.owner(), player, new DialogRequest(
				this.lang.component(player, "standing.dialog-title"), body, List.of(), buttons,
				p -> p.isOnline() && this.plugin.owner().isEnabled(), () -> { },
				this.lang.plain(player, "statement.close"), 2));
	}

	/**
	 * Edits a copy of the order taken when the list was built. Fields are prefilled with the
	 * current payee name, raw amount and formatted interval.
	 */
	private void edit(final Player player, final StandingOrderBook.Order order) {
		final List<DialogInput> inputs = List.of(
				DialogInput.text("target", this.lang.component(player, "transfer.target"))
						.initial(this.plugin.displayName(this.plugin.player(order.payee()))).maxLength(16).build(),
				DialogInput.text("amount", this.lang.component(player, "transfer.amount",
								"currency", this.plugin.currencyName(this.lang.language(player), false)))
						.initial(Long.toString(order.amount())).maxLength(16).build(),
				DialogInput.text("interval", this.lang.component(player, "standing.dialog-interval"))
						.initial(StandingOrderBook.formatInterval(order.intervalMillis())).maxLength(10).build());
		final DialogButton next = new DialogButton(this.lang.component(player, "transfer.continue"), (p, r) -> {
			// Invalid input, whether an unknown player or one without an account, the player
			// themself, an amount below 1 or an interval under the floor, only sends the usage line
			// in chat and leaves the dialog closed.
			final OfflinePlayer target = this.plugin.resolveKnownPlayer(r.getText("target"));
			final Long amount = this.plugin.parsePoints(r.getText("amount"));
			final Long interval = StandingOrderBook.parseInterval(r.getText("interval"), this.minimumInterval());
			if (target == null || !this.plugin.hasAccount(target.getUniqueId())
					|| target.getUniqueId().equals(p.getUniqueId()) || amount == null || amount < 1 || interval == null) {
				this.lang.send(p, "standing.usage");
				return;
			}
			this.core.dialogs().confirm(this.plugin.owner(), p, this.lang.plain(p, "standing.edit", "id", order.id()),
					this.lang.plain(p, "standing.edit-preview", "player", this.plugin.displayName(target),
							"amount", amount, "interval", StandingOrderBook.formatInterval(interval),
							"date", Instant.ofEpochMilli(order.nextDue())),
					() -> {
						try {
							// The book receives the old snapshot together with the editor's UUID.
							// Any IOException, including a refusal, reopens the list with
							// "standing.error.unknown".
							this.book.edit(order, p.getUniqueId(), target.getUniqueId(), amount, interval);
							this.openList(p, null);
						} catch (final IOException failure) {
							this.openList(p, this.lang.component(p, "standing.error.unknown"));
						}
					}, () -> this.openList(p, null), v -> this.enabled() && v.isOnline() && v.hasPermission("xpeconomy.standing"));
		});
		this.core.dialogs().open(this.plugin.owner(), player, new DialogRequest(
				this.lang.component(player, "standing.edit", "id", order.id()),
				List.of(), inputs, List.of(next, MenuButtons.back(this.core, p -> this.openList(p, null))),
				p -> p.isOnline() && this.enabled(), () -> { }));
	}

	/** Creation form as a single dialog. */
	void openCreate(final Player player, final String target, final Component error) {
		if (!this.enabled()) {
			this.lang.send(player, "feature-off");
			return;
		}
		final List<DialogBody> body = new ArrayList<>();
		// A form rejected by prepare returns here with the error shown in red and only the target
		// name refilled. The other fields go back to their defaults.
		if (error != null) {
			body.add(DialogBody.plainMessage(error.colorIfAbsent(NamedTextColor.RED)));
		}
		body.add(DialogBody.plainMessage(this.lang.component(player, "standing.dialog-create-intro",
				"min", StandingOrderBook.formatInterval(this.minimumInterval()))));
		final List<DialogInput> inputs = List.of(
				DialogInput.text("target", this.lang.component(player, "transfer.target"))
						.initial(target == null ? "" : target).maxLength(16).build(),
				DialogInput.text("amount", this.lang.component(player, "transfer.amount",
						"currency", this.plugin.currencyName(this.lang.language(player), false))).maxLength(16).build(),
				DialogInput.text("interval", this.lang.component(player, "standing.dialog-interval"))
						.initial("1d").maxLength(6).build(),
				DialogInput.text("runs", this.lang.component(player, "standing.dialog-runs"))
						.initial("0").maxLength(4).build());
		final DialogButton next = new DialogButton(this.lang.component(player, "transfer.continue"), (p, response) -> {
			// String.valueOf guards against a null text before trimming.
			final String name = String.valueOf(response.getText("target")).trim();
			final String problem = this.prepare(p, name, response.getText("amount"), response.getText("interval"),
					response.getText("runs"));
			// When prepare succeeds it has already opened the confirmation dialog, so nothing more
			// happens here.
			if (problem != null) {
				this.openCreate(p, name, this.lang.component(p, problem,
						"min", StandingOrderBook.formatInterval(this.minimumInterval()),
						"max", this.maxPerPlayer()));
			}
		});
		this.core.dialogs().open(this.plugin.owner(), player, new DialogRequest(
				this.lang.component(player, "standing.dialog-create-title"), body, inputs,
				List.of(next, MenuButtons.back(this.core, p -> this.openList(p, null))),
				p -> p.isOnline() && this.plugin.owner().isEnabled(), () -> { },
				this.lang.plain(player, "statement.close"), 2));
	}
}
