/*
 * Builds tab-completion suggestions for the economy command from the words typed so far. The chain
 * of overloads ends in the widest one, with every supplier not given set to an empty list. For the
 * first word it offers the action names the sender may use. For later words it parses the words
 * into an EconomyCommandRoute and picks suggestions by action and argument position. The suppliers
 * of names and ids are called only when that position needs them, and every list goes through
 * starts for case-insensitive prefix filtering.
 */
package local.xpeconomy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;

final class EconomyTab {
    private EconomyTab() {}

    /**
     * Each shorter overload passes an empty-list supplier for the data it lacks, so the positions
     * that would use that data offer nothing.
     */
    static List<String> complete(CommandSender sender, String[] args, boolean web,
                                 String localizedCommand, Supplier<List<String>> online) {
        return complete(sender, args, web, localizedCommand, online, List::of);
    }

    static List<String> complete(CommandSender sender, String[] args, boolean web,
                                 String localizedCommand, Supplier<List<String>> online,
                                 Supplier<List<String>> openRequests) {
        return complete(sender, args, web, localizedCommand, online, openRequests, List::of, List::of);
    }

    static List<String> complete(CommandSender sender, String[] args, boolean web,
                                 String localizedCommand, Supplier<List<String>> online,
                                 Supplier<List<String>> openRequests, Supplier<List<String>> bankIds,
                                 Supplier<List<String>> standingOrderIds) {
        return complete(sender, args, web, localizedCommand, online, openRequests,
                bankIds, standingOrderIds, List::of);
    }

    static List<String> complete(CommandSender sender, String[] args, boolean web,
                                 String localizedCommand, Supplier<List<String>> online,
                                 Supplier<List<String>> openRequests, Supplier<List<String>> bankIds,
                                 Supplier<List<String>> standingOrderIds, Supplier<List<String>> outgoingRequests) {
        return complete(sender, args, web, localizedCommand, online, openRequests,
                bankIds, standingOrderIds, outgoingRequests, List::of);
    }

    /**
     * Returns suggestions for the last word in args, or an empty list when that word has none or
     * the sender lacks the route's permission.
     */
    static List<String> complete(CommandSender sender, String[] args, boolean web,
                                 String localizedCommand, Supplier<List<String>> online,
                                 Supplier<List<String>> openRequests, Supplier<List<String>> bankIds,
                                 Supplier<List<String>> standingOrderIds, Supplier<List<String>> outgoingRequests,
                                 Supplier<List<String>> favoriteIds) {

        // No words or only one word means the action itself is being typed, so only action names
        // are offered here.
        if (args.length <= 1) {
            List<String> actions = new ArrayList<>();
            // The localized command label is offered when the sender holds xpeconomy.balance and
            // the label is not already one of the action names, so it never appears twice.
            if (sender.hasPermission("xpeconomy.balance") && localizedCommand != null
                    && !EconomyCommandRoute.ACTIONS.contains(localizedCommand.toLowerCase(Locale.ROOT))) {
                actions.add(localizedCommand);
            }
            for (String action : EconomyCommandRoute.ACTIONS) {
                // The web action is offered only when the web flag is set.
                if (action.equals("web") && !web) continue;
                // Each action is parsed as a one-word route so that its own permission decides
                // whether it is listed.
                EconomyCommandRoute candidate = EconomyCommandRoute.parse(new String[]{action});
                if (sender.hasPermission(candidate.permission())) actions.add(action);
            }
            // With an empty args the prefix is empty, so every allowed action is returned.
            return starts(actions, args.length == 0 ? "" : args[0]);
        }

        // From the second word on, the route gives the action, its permission and the words after
        // the action, which are matched below.
        EconomyCommandRoute route = EconomyCommandRoute.parse(args);
        // An empty permission string means no suggestions, even though the sender's permissions
        // are not consulted.
        if (route.permission().isEmpty() || !sender.hasPermission(route.permission())) return List.of();
        String[] routed = route.arguments();
        // The word being typed is the last routed word, so routed.length is the one-based position
        // of that word; this relies on arguments holding at least that word.
        String current = routed[routed.length - 1];
        // Arrow cases do not fall through, so a case whose checks all miss reaches the final empty
        // return.
        switch (route.action()) {
            case "pay", "zahlen" -> {
                if (routed.length == 1) return starts(online.get(), current);
                if (routed.length == 2) return starts(List.of("10", "100", "1000"), current);
            }
            case "request" -> {
                if (routed.length == 1) return starts(online.get(), current);
                if (routed.length == 2) return starts(List.of("100", "1000"), current);
            }
            case "requestblock" -> {
                if (routed.length == 1) return starts(online.get(), current);
                if (routed.length == 2) return starts(List.of("on", "off"), current);
            }
            case "requests" -> {
                if (routed.length == 1) return starts(List.of("list", "accept", "decline", "cancel"), current);
                // Only cancel completes from the sender's outgoing requests; accept and decline
                // use the open requests given to the sender.
                if (routed.length == 2 && routed[0].equalsIgnoreCase("cancel")) {
                    return starts(outgoingRequests.get(), current);
                }
                if (routed.length == 2 && (routed[0].equalsIgnoreCase("accept")
                        || routed[0].equalsIgnoreCase("decline"))) {
                    return starts(openRequests.get(), current);
                }
            }
            case "split" -> {
                if (routed.length == 1) return starts(List.of("100", "1000"), current);
                // The second split argument is a comma-separated payer list, completed by
                // splitPayers.
                if (routed.length == 2) return splitPayers(online.get(), current);
            }
            case "top", "rangliste" -> {
                if (routed.length == 1) return starts(List.of("1", "2", "3"), current);
            }
            case "limits" -> {
                // Both the first and the second limits argument get the same amount suggestions.
                if (routed.length <= 2) return starts(List.of("100", "1000", "10000"), current);
            }
            case "cheque", "scheck", "withdraw" -> {
                if (routed.length == 1) return starts(List.of("100", "500", "1000"), current);
                if (routed.length == 2) return starts(List.of("1", "5", "10"), current);
            }
            case "bank", "kasse" -> {
                if (routed.length == 1) {
                    return starts(List.of("list", "info", "create", "deposit", "withdraw",
                            "add", "remove", "delete", "policy", "history"), current);
                }
                // The subcommand is lowercased once so that the checks below match it regardless
                // of case.
                String subcommand = routed[0].toLowerCase(Locale.ROOT);
                if (routed.length == 2 && List.of("info", "deposit", "withdraw", "add", "remove",
                        "delete", "policy", "history").contains(subcommand)) {
                    return starts(bankIds.get(), current);
                }
                // Policy takes more words after the bank id: the fourth and fifth get on/off and
                // the sixth and seventh get amounts.
                if (subcommand.equals("policy") && (routed.length == 4 || routed.length == 5)) {
                    return starts(List.of("on", "off"), current);
                }
                if (subcommand.equals("policy") && (routed.length == 6 || routed.length == 7)) {
                    return starts(List.of("100", "1000"), current);
                }
                if (routed.length == 3 && (subcommand.equals("deposit") || subcommand.equals("withdraw"))) {
                    return starts(List.of("100", "1000", "10k"), current);
                }
                if (routed.length == 3 && (subcommand.equals("add") || subcommand.equals("remove"))) {
                    return starts(online.get(), current);
                }
            }
            case "admin" -> {
                if (routed.length == 1) return starts(List.of(
                        "give", "take", "set", "history", "info", "reload", "migration", "review"), current);
                if (routed.length == 2 && List.of("give", "take", "set", "history")
                        .contains(routed[0].toLowerCase(Locale.ROOT))) {
                    return starts(online.get(), current);
                }
                if (routed.length == 3 && List.of("give", "take", "set")
                        .contains(routed[0].toLowerCase(Locale.ROOT))) {
                    return starts(List.of("100", "1000", "10000"), current);
                }
                if (routed.length == 3 && routed[0].equalsIgnoreCase("history")) {
                    return starts(List.of("10", "25", "50"), current);
                }
            }
            case "privacy" -> {
                if (routed.length == 1) return starts(List.of("on", "off"), current);
            }
            case "history" -> {
                if (routed.length == 1) return starts(List.of("export"), current);
            }
            case "statement" -> {
                if (routed.length == 1) return starts(List.of("1", "7", "30", "export", "summary"), current);
                if (routed.length == 2 && (routed[0].equalsIgnoreCase("export")
                        || routed[0].equalsIgnoreCase("summary"))) {
                    return starts(List.of("1", "7", "30"), current);
                }
            }
            case "favorite", "favorit" -> {
                if (routed.length == 1)
                    return starts(List.of("list", "add", "remove", "pay"), current);
                if (routed.length == 2 && routed[0].equalsIgnoreCase("add"))
                    return starts(online.get(), current);
                if (routed.length == 2 && (routed[0].equalsIgnoreCase("remove")
                        || routed[0].equalsIgnoreCase("pay")))
                    return starts(favoriteIds.get(), current);
                if (routed.length == 3 && routed[0].equalsIgnoreCase("pay"))
                    return starts(List.of("10", "100", "1000"), current);
            }
            case "goal", "ziel" -> {
                if (routed.length == 1)
                    return starts(List.of("show", "set", "clear", "notify"), current);
                if (routed.length == 2 && routed[0].equalsIgnoreCase("notify"))
                    return starts(List.of("on", "off"), current);
                if (routed.length == 2 && routed[0].equalsIgnoreCase("set"))
                    return starts(List.of("1000", "10000"), current);
            }
            case "standing", "dauerauftrag" -> {
                if (routed.length == 1)
                    return starts(List.of("list", "add", "pause", "resume", "cancel"), current);
                String subcommand = routed[0].toLowerCase(Locale.ROOT);
                if (routed.length == 2 && List.of("pause", "resume", "cancel").contains(subcommand))
                    return starts(standingOrderIds.get(), current);
                // For add, the words after it are completed in order: player, amount, interval,
                // and a last number from the fixed list.
                if (subcommand.equals("add")) {
                    if (routed.length == 2) return starts(online.get(), current);
                    if (routed.length == 3) return starts(List.of("100", "1000"), current);
                    if (routed.length == 4) return starts(List.of("1h", "12h", "1d", "7d"), current);
                    if (routed.length == 5) return starts(List.of("0", "4", "10"), current);
                }
            }
            case "term", "festgeld" -> {
                if (routed.length == 1) return starts(List.of("list", "open", "withdraw"), current);
            }
            case "fund", "spende" -> {
                if (routed.length == 1) return starts(List.of("list", "create", "cancel"), current);
            }
            // Any other action, with the balance.others permission, completes its first argument
            // with online player names.
            default -> {
                if (routed.length == 1 && sender.hasPermission("xpeconomy.balance.others")) {
                    return starts(online.get(), current);
                }
            }
        }
        // Reached when a case matched but no position check returned.
        return List.of();
    }

    // Completes the last name of a comma-separated payer list, skipping names already listed.
    static List<String> splitPayers(List<String> online, String current) {
        // With no comma, separator is -1, so explicit is empty and the whole input is the name
        // being typed.
        int separator = current.lastIndexOf(',');
        String explicit = current.substring(0, separator + 1);
        String currentName = current.substring(separator + 1);
        // The trailing comma is cut before splitting, and the -1 limit keeps empty entries so that
        // a list such as Alex,,B is seen as having a blank name.
        String[] namesBefore = explicit.isEmpty() ? new String[0]
                : explicit.substring(0, explicit.length() - 1).split(",", -1);
        // Sixteen or more names already listed stop completion.
        if (namesBefore.length >= 16) return List.of();
        Set<String> seen = new HashSet<>();
        for (String name : namesBefore) {
            // A blank name or a case-insensitive repeat in the listed part makes the whole list
            // invalid, so nothing is offered.
            if (name.isEmpty() || !seen.add(name.toLowerCase(Locale.ROOT))) return List.of();
        }
        // For Alex,Bo,c the listed part is Alex,Bo, and names starting with c that are not Alex or
        // Bo are returned with that prefix kept, such as Alex,Bo,Carl.
        return starts(online, currentName).stream()
                .filter(name -> !seen.contains(name.toLowerCase(Locale.ROOT)))
                .map(name -> explicit + name)
                .toList();
    }

    /**
     * Keeps the values that start with prefix, ignoring case with the root locale, in their given
     * order; an empty prefix keeps all of them, and the returned list cannot be modified.
     */
    static List<String> starts(List<String> values, String prefix) {
        String needle = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(needle))
                .toList();
    }

}
