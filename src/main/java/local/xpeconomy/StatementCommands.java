/*
 * Handles the player statement command by turning the player's recent transaction history into an
 * AccountStatement and presenting it in one of three ways. These are an interactive dialog, a chat
 * summary, or a file export. `command` does all argument and permission checks, builds the
 * statement once, and then dispatches on the first argument. The dialog's day buttons call back
 * into `command`, so every refresh goes through the same checks. The export button instead reuses
 * the statement that was built when the dialog opened.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class StatementCommands {

    private final XPVaultEconomy plugin;
    private final API core;
    private final TransactionHistory history;
    private final AtomicFilesInterface files;
    /**
     * Taken from the plugin once at construction, so every message in this class uses the same
     * Lang instance.
     */
    private final Lang lang;

    StatementCommands(XPVaultEconomy plugin, API core, TransactionHistory history, AtomicFilesInterface files) {
        this.plugin = plugin;
        this.core = core;
        this.history = history;
        this.files = files;
        this.lang = plugin.lang();
    }

    boolean command(CommandSender sender, String[] args) {
        if (!sender.hasPermission("xpeconomy.balance")) {
            lang.send(sender, "common.no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            lang.send(sender, "common.players-only");
            return true;
        }
        // Accepted forms are no arguments (7 days), a day count, or "export"/"summary" optionally
        // followed by a day count. For example, "summary 30" sets offset to 1 and parses "30".
        boolean export = args.length > 0 && args[0].equalsIgnoreCase("export");
        boolean summary = args.length > 0 && args[0].equalsIgnoreCase("summary");
        int offset = export || summary ? 1 : 0;
        // Boxed default keeps a null parse result from being unboxed
        Integer days = args.length == offset ? Integer.valueOf(7) : AccountStatement.parseDays(args[offset]);
        // A second argument after the day count, or a day value that parseDays rejects (null),
        // both fall back to the usage message.
        if (args.length > offset + 1 || days == null) {
            lang.send(player, "statement.usage");
            return true;
        }
        // Checked before building the statement, so an unreadable history never produces an empty
        // statement that looks genuine.
        if (history == null || !history.readable()) {
            lang.send(player, "history.unavailable");
            return true;
        }
        AccountStatement statement = history.statement(
                player.getUniqueId(),
                days,
                System.currentTimeMillis());
        // For each value from earliestWhenFull that lies after the statement's start, the player
        // is shown a statement.earliest notice with that date.
        history.earliestWhenFull().stream()
                .filter(first -> first > statement.from())
                .forEach(first -> lang.send(player, "statement.earliest", "date", Instant.ofEpochMilli(first)));
        if (export) {
            export(player, statement);
        } else if (summary) {
            summary(player, statement);
        } else {
            open(player, statement);
        }
        return true;
    }

    /**
     * Builds the dialog body in a fixed order: scope, period, overall totals, then one row per
     * cause, with an empty notice added only when the statement has no rows.
     */
    private void open(Player player, AccountStatement statement) {
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(lang.component(
                player, "statement.scope", "max", history.capacity())));
        body.add(DialogBody.plainMessage(lang.component(player, "statement.period",
                "from", Instant.ofEpochMilli(statement.from()), "until", Instant.ofEpochMilli(statement.until()))));
        AccountStatement.Totals total = statement.total();
        body.add(DialogBody.plainMessage(lang.component(player, "statement.total",
                "count", total.count(), "incoming", total.incoming(),
                "outgoing", total.outgoing(), "net", total.net())));
        statement.byCause().forEach((cause, t) -> body.add(DialogBody.plainMessage(lang.component(player, "statement.row",
                "cause", lang.component(player, XPVaultEconomy.historyCause(cause)),
                "count", t.count(), "incoming", t.incoming(), "outgoing", t.outgoing(), "net", t.net()))));
        if (statement.rows().isEmpty()) {
            body.add(DialogBody.plainMessage(lang.component(player, "statement.empty")));
        }
        List<DialogButton> buttons = new ArrayList<>();
        // Each day button re-runs `command` with only the day count, so permission, argument and
        // history checks are all repeated before a fresh dialog opens.
        for (int days : List.of(1, 7, 30)) {
            buttons.add(new DialogButton(
                    lang.component(player, "statement.days", "days", days),
                    (p, response) -> command(p, new String[]{String.valueOf(days)})));
        }
        // Exports the statement captured here rather than rebuilding it, so its period matches
        // what the dialog showed.
        buttons.add(new DialogButton(
                lang.component(player, "statement.export"),
                (p, response) -> export(p, statement)));
        buttons.add(new DialogButton(
                lang.component(player, "statement.back"),
                (p, response) -> plugin.openAccount(p)));
        // The predicate keeps the dialog usable only while the player is online, the owning plugin
        // is enabled and the balance permission is still held.
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "statement.title"),
                body, List.of(), buttons,
                p -> p.isOnline() && plugin.owner().isEnabled() && p.hasPermission("xpeconomy.balance"),
                () -> {},
                lang.plain(player, "statement.close"),
                2));
    }

    /**
     * Can be reached from a dialog button long after `command` ran, so the permission is checked
     * again here.
     */
    private void export(Player player, AccountStatement statement) {
        if (!player.hasPermission("xpeconomy.balance")) {
            lang.send(player, "common.no-permission");
            return;
        }
        // Only the account owner may export a statement. A mismatched player gets no message.
        if (!player.getUniqueId().equals(statement.account())) {
            return;
        }
        try {
            Path file = statement.export(
                    files,
                    plugin.owner().getDataFolder().toPath().resolve("exports"));
            lang.send(player, "statement.exported", "file", "exports/snapshots/" + file.getFileName());
        } catch (IOException failure) {
            lang.send(player, "history.unavailable");
        }
    }

    /**
     * Chat-only variant of the dialog: scope, overall totals and per-cause rows, without buttons
     * or the empty notice.
     */
    private void summary(Player player, AccountStatement statement) {
        lang.send(player, "statement.summary-scope",
                "days", statement.days(), "max", history.capacity());
        AccountStatement.Totals total = statement.total();
        lang.send(player, "statement.total",
                "count", total.count(), "incoming", total.incoming(),
                "outgoing", total.outgoing(), "net", total.net());
        statement.byCause().forEach((cause, t) -> lang.send(player, "statement.row",
                "cause", lang.component(player, XPVaultEconomy.historyCause(cause)),
                "count", t.count(), "incoming", t.incoming(), "outgoing", t.outgoing(), "net", t.net()));
    }
}
