package local.xpeconomy;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** One routed economy command: the action, the permission it needs and only the remaining
 *  arguments. Unknown verbs keep their name and get an empty permission. */
record EconomyCommandRoute(String action, String permission, String[] arguments) {

    /** Defensive copy of the arguments. */
    EconomyCommandRoute {
        // Copies on construction, so later changes to the caller's array do not reach the route; a
        // null array throws here.
        arguments = arguments.clone();
    }

    @Override
    public String[] arguments() {
        // Returns a copy each call. Record equality compares this array by reference, not by
        // content.
        return arguments.clone();
    }

    /** Resolves one command name; commands other than the shortcuts route by their first
     *  argument. */
    static EconomyCommandRoute parse(String command, String[] arguments) {
        // The shortcut commands keep all their arguments; "/pay Bob 5" routes as pay with ["Bob",
        // "5"].
        return switch (command.toLowerCase(Locale.ROOT)) {
            case "money", "bal" ->
                    new EconomyCommandRoute("balance", "xpeconomy.balance", arguments);
            case "pay" -> new EconomyCommandRoute("pay", "xpeconomy.pay", arguments);
            case "baltop", "moneytop", "xptop" ->
                    new EconomyCommandRoute("top", "xpeconomy.top", arguments);
            // Any other command name routes by its first argument.
            default -> parse(arguments);
        };
    }

    /** Routes by the first argument (default "balance") and strips it; the remaining words
     *  are forwarded untouched. */
    static EconomyCommandRoute parse(String[] arguments) {
        // "/economy Pay Bob 3" gives action "pay" with ["Bob", "3"]; no arguments gives "balance"
        // with none.
        String action = arguments.length == 0 ? "balance" : arguments[0].toLowerCase(Locale.ROOT);
        String permission = switch (action) {
            case "balance", "guthaben", "konto", "account", "menu", "web", "goal", "ziel",
                    "privacy", "history", "statement" -> "xpeconomy.balance";
            case "pay", "zahlen", "favorite", "favorit", "request", "requests",
                    "split", "requestblock", "limits" -> "xpeconomy.pay";
            case "top", "rangliste" -> "xpeconomy.top";
            case "cheque", "scheck", "withdraw" -> "xpeconomy.cheque";
            case "bank", "kasse" -> "xpeconomy.bank";
            case "standing", "dauerauftrag" -> "xpeconomy.standing";
            case "term", "festgeld" -> "xpeconomy.term";
            case "fund", "spende" -> "xpeconomy.fund";
            case "admin" -> "xpeconomy.admin";
            // An unknown verb keeps its lower-cased name with an empty permission string.
            default -> "";
        };
        // The empty array is passed on as is; the constructor copies it either way.
        return new EconomyCommandRoute(action, permission, arguments.length == 0
                ? arguments
                : Arrays.copyOfRange(arguments, 1, arguments.length));
    }

    /** The action names of the economy command. */
    static final List<String> ACTIONS = List.of(
            "account", "konto", "menu", "balance", "guthaben", "web", "goal", "ziel",
            "privacy", "history", "statement", "pay", "zahlen", "favorite", "favorit",
            "request", "requests", "split", "requestblock", "limits", "cheque", "scheck",
            "bank", "kasse", "standing", "dauerauftrag", "term", "festgeld", "fund",
            "spende", "top", "rangliste", "admin");

    /** The feature that governs this parsed action, if any. */
    static Feature feature(String action) {
        // Actions not listed here, such as admin, have no governing feature and get null.
        return switch (action) {
            case "account", "konto", "menu" -> Feature.ACCOUNT_MENU;
            case "web" -> Feature.WEB;
            case "goal", "ziel" -> Feature.SAVINGS_GOAL;
            case "privacy" -> Feature.PRIVACY;
            case "history" -> Feature.HISTORY;
            case "statement" -> Feature.STATEMENTS;
            case "pay", "zahlen", "favorite", "favorit" -> Feature.PAYMENTS;
            case "request", "requests", "split", "requestblock" -> Feature.REQUESTS;
            case "limits" -> Feature.LIMITS;
            case "top", "rangliste" -> Feature.LEADERBOARD;
            case "cheque", "scheck", "withdraw" -> Feature.CHEQUES;
            case "bank", "kasse" -> Feature.BANKS;
            case "standing", "dauerauftrag" -> Feature.STANDING_ORDERS;
            case "term", "festgeld" -> Feature.TERM_DEPOSITS;
            case "fund", "spende" -> Feature.FUNDS;
            default -> null;
        };
    }

    /** The names that open the account menu. */
    static boolean isAccountAction(String action) {
        return action.equals("account") || action.equals("konto") || action.equals("menu");
    }

    /** Parses a positive page number of up to nine digits, or null. */
    static Integer parsePage(String argument) {
        // Surrounding spaces are allowed; signs, decimals and more than nine digits are rejected.
        // Nine digits stay below Integer.MAX_VALUE, so parseInt cannot overflow.
        if (argument == null || !argument.trim().matches("\\d{1,9}")) {
            return null;
        }
        int page = Integer.parseInt(argument.trim());
        // "0" or "000" parse to zero and give null.
        return page <= 0 ? null : page;
    }
}
