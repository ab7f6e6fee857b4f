/*
 * Builds the Brigadier-style command tree for the economy and turns every execution and
 * tab-completion back into a plain command name plus string array for the plugin. The four roots
 * come from specs; each node's executor (run) and each argument's suggester call the same Target,
 * and both pass the array that english() rebuilds from the context path and raw input. Feature
 * gating only sets a visibility condition on a node, so the tree's shape stays the same whichever
 * features are on.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandContext;
import Vystorm.vystorm_core.commands.CommandException;
import Vystorm.vystorm_core.commands.CommandHandler;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.commands.Suggester;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;

/** The declarative economy command tree. Every node carries its permission, all arguments
 *  are optional and get suggestions from the plugin, and execution is handed to the plugin's
 *  dispatcher with the arguments mapped by english(). */
final class EconomyCommands {

    /** Stateless builder. */
    private EconomyCommands() {}

    /** The plugin as the tree needs it. */
    interface Target {
        /**
         * Returning false is not silent: run turns it into a usage error showing the node's usage
         * string.
         */
        boolean dispatch(CommandSender sender, String command, String[] arguments);

        /**
         * Receives the same rebuilt array as dispatch for the current context, not the partial
         * word being typed.
         */
        List<String> complete(CommandSender sender, String command, String[] arguments);
    }

    /** Target over the live plugin. */
    static Target target(XPVaultEconomy plugin) {
        // Each call is forwarded to the plugin when it is made, so the Target holds no state of
        // its own.
        return new Target() {
            @Override
            public boolean dispatch(CommandSender sender, String command, String[] arguments) {
                return plugin.dispatch(sender, command, arguments);
            }

            @Override
            public List<String> complete(CommandSender sender, String command, String[] arguments) {
                return plugin.complete(sender, command, arguments);
            }
        };
    }

    /** The tree with every feature on. */
    static List<CommandSpec> specs(Target plugin) {
        // The predicate accepts every feature, so no gated node is ever hidden in this tree.
        return specs(plugin, feature -> true);
    }

    /** The command roots; {@code on} hides nodes whose feature is switched off. */
    static List<CommandSpec> specs(Target plugin, Predicate<Feature> on) {
        // Only pay and baltop are gated; money stays visible whatever the predicate says, and each
        // root dispatches under its own name, such as "money", with its aliases mapped by the
        // command framework.
        return List.of(
                CommandSpec.command("money")
                        .permission("xpeconomy.balance").aliases("bal")
                        .arg(rest(plugin, "money", "player"))
                        .executes(run(plugin, "money")).build(),
                gate(CommandSpec.command("pay"), on, Feature.PAYMENTS)
                        .permission("xpeconomy.pay")
                        .arg(word(plugin, "pay", "player")).arg(rest(plugin, "pay", "amount"))
                        .executes(run(plugin, "pay")).build(),
                gate(CommandSpec.command("baltop"), on, Feature.LEADERBOARD)
                        .permission("xpeconomy.top").aliases("moneytop", "xptop")
                        .arg(rest(plugin, "baltop", "page"))
                        .executes(run(plugin, "baltop")).build(),
                economy(plugin, on));
    }

    /** The /economy tree, with every subcommand and alias. */
    private static CommandSpec economy(Target p, Predicate<Feature> on) {
        // All handlers in this subtree dispatch under "economy", so the plugin tells subcommands
        // apart by the context path that english() places at the front of the array.
        String e = "economy";
        String bal = "xpeconomy.balance";
        String pay = "xpeconomy.pay";
        // The bare root also executes; with no subcommand the array holds only the path and any
        // leftover raw words.
        return CommandSpec.command(e).permission(bal).aliases("xpeconomy", "xpeco").executes(run(p, e))
                .sub("account", s -> gate(s, on, Feature.ACCOUNT_MENU).aliases("menu").permission(bal)
                        .arg(rest(p, e, "player")).executes(run(p, e)))
                .sub("balance", s -> s.permission(bal).arg(rest(p, e, "player")).executes(run(p, e)))
                .sub("web", s -> gate(s, on, Feature.WEB).permission(bal).executes(run(p, e)))
                .sub("goal", s -> gate(s, on, Feature.SAVINGS_GOAL).permission(bal).executes(run(p, e))
                        .sub("show", leaf(p)).sub("set", leaf(p, "points", "label"))
                        .sub("clear", s2 -> s2.aliases("remove").executes(run(p, e)))
                        .sub("notify", s2 -> s2.arg(Arg.choice("state", "on", "off").optional())
                                .executes(run(p, e))))
                .sub("privacy", s -> gate(s, on, Feature.PRIVACY).permission(bal)
                        .arg(Arg.choice("state", "on", "off").optional()).executes(run(p, e)))
                .sub("history", s -> gate(s, on, Feature.HISTORY).permission(bal)
                        .executes(run(p, e)).sub("export", leaf(p)))
                .sub("statement", s -> gate(s, on, Feature.STATEMENTS).permission(bal)
                        .arg(rest(p, e, "days")).executes(run(p, e))
                        .sub("summary", leaf(p, "days")).sub("export", leaf(p, "days")))
                .sub("pay", s -> gate(s, on, Feature.PAYMENTS).permission(pay)
                        .arg(word(p, e, "player")).arg(rest(p, e, "amount")).executes(run(p, e)))
                .sub("favorite", s -> gate(s, on, Feature.PAYMENTS).permission(pay).executes(run(p, e))
                        .sub("list", leaf(p)).sub("add", leaf(p, "player"))
                        .sub("remove", leaf(p, "player")).sub("pay", leaf(p, "favorite", "amount")))
                .sub("request", s -> gate(s, on, Feature.REQUESTS).permission(pay)
                        .arg(word(p, e, "player")).arg(word(p, e, "amount"))
                        .arg(rest(p, e, "purpose")).executes(run(p, e)))
                .sub("requests", s -> gate(s, on, Feature.REQUESTS).permission(pay).executes(run(p, e))
                        .sub("list", leaf(p)).sub("accept", leaf(p, "id"))
                        .sub("decline", leaf(p, "id")).sub("cancel", leaf(p, "id")))
                .sub("split", s -> gate(s, on, Feature.REQUESTS).permission(pay)
                        .arg(word(p, e, "amount")).arg(word(p, e, "players"))
                        .arg(rest(p, e, "purpose")).executes(run(p, e)))
                .sub("requestblock", s -> gate(s, on, Feature.REQUESTS).permission(pay)
                        .arg(word(p, e, "player")).arg(Arg.choice("state", "on", "off").optional())
                        .executes(run(p, e)))
                .sub("limits", s -> gate(s, on, Feature.LIMITS).permission(pay)
                        .arg(word(p, e, "single")).arg(rest(p, e, "daily")).executes(run(p, e)))
                .sub("cheque", s -> gate(s, on, Feature.CHEQUES).aliases("withdraw").permission("xpeconomy.cheque")
                        .arg(word(p, e, "amount")).arg(rest(p, e, "count")).executes(run(p, e)))
                .sub("bank", s -> gate(s, on, Feature.BANKS).permission("xpeconomy.bank").executes(run(p, e))
                        .sub("list", leaf(p))
                        .sub("info", leaf(p, "bank"))
                        .sub("create", leaf(p, "name"))
                        .sub("deposit", leaf(p, "bank", "amount"))
                        .sub("withdraw", leaf(p, "bank", "amount"))
                        .sub("add", leaf(p, "bank", "player"))
                        .sub("remove", leaf(p, "bank", "player"))
                        .sub("policy", leaf(p, "bank", "player", "deposit", "withdraw", "single", "daily"))
                        .sub("history", leaf(p, "bank", "page"))
                        .sub("delete", leaf(p, "bank")))
                .sub("standing", s -> gate(s, on, Feature.STANDING_ORDERS).permission("xpeconomy.standing")
                        .executes(run(p, e))
                        .sub("list", leaf(p))
                        .sub("add", leaf(p, "player", "amount", "interval", "runs"))
                        .sub("pause", leaf(p, "id")).sub("resume", leaf(p, "id"))
                        .sub("cancel", leaf(p, "id")))
                .sub("fund", s -> gate(s, on, Feature.FUNDS).permission("xpeconomy.fund").executes(run(p, e))
                        .sub("list", leaf(p))
                        .sub("create", leaf(p))
                        .sub("cancel", leaf(p, "id")))
                .sub("term", s -> gate(s, on, Feature.TERM_DEPOSITS).permission("xpeconomy.term")
                        .executes(run(p, e))
                        .sub("list", leaf(p))
                        .sub("open", leaf(p))
                        .sub("withdraw", leaf(p, "id")))
                .sub("top", s -> gate(s, on, Feature.LEADERBOARD).permission("xpeconomy.top")
                        .arg(rest(p, e, "page")).executes(run(p, e)))
                .sub("admin", s -> s.permission("xpeconomy.admin").executes(run(p, e))
                        .sub("give", leaf(p, "player", "amount"))
                        .sub("take", leaf(p, "player", "amount"))
                        .sub("set", leaf(p, "player", "amount"))
                        .sub("history", leaf(p, "player", "count"))
                        .sub("info", leaf(p))
                        .sub("reload", leaf(p))
                        .sub("migration", leaf(p))
                        .sub("review", leaf(p, "id", "result")))
                .build();
    }

    /** Makes a node visible only while its feature is switched on. */
    static CommandSpec.Builder gate(CommandSpec.Builder node,
                                    Predicate<Feature> on,
                                    Feature feature) {
        // The feature test runs inside the supplier, not while the tree is built, so the predicate
        // is consulted whenever the framework asks for visibility.
        return node.visibleWhen(() -> on.test(feature));
    }

    /** A final subcommand with optional arguments, all but the last a single token. */
    private static Consumer<CommandSpec.Builder> leaf(Target p, String... ids) {
        // For example, leaf(p, "bank", "amount") adds a word argument "bank" and a greedy
        // "amount". With one id that id is greedy, and with none the leaf only executes.
        return s -> {
            for (int i = 0; i < ids.length; i++) {
                // The command name is fixed to "economy" because leaves are only attached below
                // the /economy root.
                s.arg(i == ids.length - 1 ? rest(p, "economy", ids[i]) : word(p, "economy", ids[i]));
            }
            // Because the leaf's own executor is set, a subcommand can run with all, some or none
            // of its arguments given.
            s.executes(run(p, "economy"));
        };
    }

    /** An optional single-word argument. */
    private static Arg<String> word(Target p, String command, String id) {
        // Being optional, a missing value never fails parsing; the plugin's dispatch decides
        // whether the input is complete.
        return Arg.word(id).optional().suggests(suggester(p, command));
    }

    /** An optional greedy argument, which collects everything to its right. */
    private static Arg<String> rest(Target p, String command, String id) {
        // A greedy argument must be the last one on its node, which is why leaf makes only the
        // final id greedy.
        return Arg.greedy(id).optional().suggests(suggester(p, command));
    }

    private static Suggester suggester(Target p, String command) {
        // A null target yields no suggestions instead of failing. The partial text is ignored, so
        // any filtering by prefix is left to the target or the framework.
        return (ctx, partial) -> p == null ? List.of()
                : p.complete(ctx.sender(), command, english(ctx));
    }

    /** Dispatches to the plugin, failing as usage when it declines. */
    private static CommandHandler run(Target p, String command) {
        return ctx -> {
            // The same rebuilt array is used here as in completion, so the plugin sees identical
            // input for both.
            if (!p.dispatch(ctx.sender(), command, english(ctx))) {
                // The usage string from the context fills the "usage" placeholder of the
                // common.usage message.
                throw new CommandException("common.usage", "usage", ctx.usage());
            }
        };
    }

    /** The parsed path plus the raw arguments, with a choice argument replaced by its
     *  canonical key; greedy and trailing words are passed through as typed. */
    static String[] english(CommandContext ctx) {
        // Copied into a new list so that appending arguments never modifies the context's own
        // path.
        List<String> out = new ArrayList<>(ctx.path());
        String[] raw = ctx.rawArgs();
        // The raw words begin with the path tokens, so parsing starts after them. For example,
        // path [bank, deposit] with raw [bank, deposit, Shop, 50] starts at index 2.
        int at = ctx.path().size();
        for (Arg<?> arg : ctx.node().args()) {
            // A greedy argument ends the typed-argument pass; it and everything after it are
            // copied word by word in the loop below. Running out of raw words also stops here,
            // since every argument is optional.
            if (at >= raw.length || arg.kind() == Arg.Kind.GREEDY) {
                break;
            }
            Object value = ctx.get(arg.id());
            // For a choice the parsed value is used instead of the raw word, so an accepted
            // spelling reaches the plugin as its canonical key. Every other kind passes the raw
            // token unchanged.
            out.add(arg.kind() == Arg.Kind.CHOICE && value instanceof String key ? key : raw[at]);
            at++;
        }
        // Words beyond the declared arguments, and all words of a greedy tail, are appended as
        // typed and keep their order.
        while (at < raw.length) {
            out.add(raw[at++]);
        }
        // The result is a fresh array, so the plugin may keep or change it.
        return out.toArray(String[]::new);
    }
}
