/*
 * Adapts the plugin's point accounts to Vault's vault2 Economy interface. Every BigDecimal amount
 * is first narrowed by validateAmount to a whole, non-negative long no larger than
 * plugin.maxBalance(). Valid amounts go to the plugin's withdraw or deposit, and the
 * TransactionResult comes back as an EconomyResponse. The world, currency and plugin-name
 * overloads all fall through to one single-currency method, and the currency variants check
 * hasCurrency first. Balances are looked up through Bukkit.getOfflinePlayer by UUID. Shared
 * accounts and membership are refused, and an account's only owner is its own UUID.
 */
package local.xpeconomy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.milkbowl.vault2.economy.AccountPermission;
import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * The Vault Economy provider, written against Vault's {@code vault2} API.
 *
 * <p>Money is carried as whole points. Every balance change goes through the plugin's own checked
 * transactions.
 */
final class XPEconomyProviderV2 implements Economy {
    /**
     * The only currency id. hasCurrency compares against it ignoring case, so "XP" and "xp" both
     * match.
     */
    private static final String CURRENCY = "xp";

    /**
     * All balances, names and message texts are read through this object; the provider keeps no
     * account state of its own.
     */
    private final EconomyAccounts plugin;

    XPEconomyProviderV2(EconomyAccounts plugin) {
        this.plugin = plugin;
    }

    // --- Plugin and currency ---

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public String getName() {
        return "XPVaultEconomy";
    }

    @Override
    public boolean hasSharedAccountSupport() {
        return false;
    }

    @Override
    public boolean hasMultiCurrencySupport() {
        return false;
    }

    @Override
    public int fractionalDigits(String pluginName) {
        // Points are whole numbers, so there is no fraction to keep.
        return 0;
    }

    @Override
    public String format(BigDecimal amount) {
        // The amount is clamped to 0..maxBalance by toDisplayLong before formatting, so a negative
        // amount formats like 0 and a fraction is cut off, e.g. 12.9 shows as 12.
        return plugin.formatPointsForApi(toDisplayLong(amount));
    }

    @Override
    public String format(String pluginName, BigDecimal amount) {
        // Every format overload ignores the plugin name and currency, so even an unknown currency
        // is formatted as points.
        return format(amount);
    }

    @Override
    public String format(BigDecimal amount, String currency) {
        return format(amount);
    }

    @Override
    public String format(String pluginName, BigDecimal amount, String currency) {
        return format(amount);
    }

    @Override
    public boolean hasCurrency(String currency) {
        // A null currency is never supported.
        return currency != null && CURRENCY.equalsIgnoreCase(currency);
    }

    @Override
    public String getDefaultCurrency(String pluginName) {
        return CURRENCY;
    }

    @Override
    public String defaultCurrencyNamePlural(String pluginName) {
        return plugin.currencyPlural();
    }

    @Override
    public String defaultCurrencyNameSingular(String pluginName) {
        return plugin.currencySingular();
    }

    @Override
    public Collection<String> currencies() {
        // List.of gives an unmodifiable list, so callers cannot add currencies through it.
        return List.of(CURRENCY);
    }

    // --- Accounts ---

    @Override
    public boolean createAccount(UUID accountID, String name) {
        // All createAccount overloads end here, and the result is whatever the plugin reports for
        // the UUID and name.
        return plugin.createAccount(accountID, name);
    }

    @Override
    public boolean createAccount(UUID accountID, String name, boolean player) {
        // This bank has no player and server account kinds; an account is an account.
        return createAccount(accountID, name);
    }

    @Override
    public boolean createAccount(UUID accountID, String name, String worldOrCurrency) {
        // The world-or-currency argument is ignored, so asking for an unknown currency still
        // creates the single points account.
        return createAccount(accountID, name);
    }

    @Override
    public boolean createAccount(UUID accountID, String name, String world, boolean player) {
        return createAccount(accountID, name);
    }

    @Override
    public Map<UUID, String> getUUIDNameMap() {
        return plugin.accountNames();
    }

    @Override
    public Optional<String> getAccountName(UUID accountID) {
        return plugin.accountName(accountID);
    }

    @Override
    public boolean hasAccount(UUID accountID) {
        return plugin.hasAccount(accountID);
    }

    @Override
    public boolean hasAccount(UUID accountID, String worldOrCurrency) {
        // Unlike accountSupportsCurrency, this ignores the world-or-currency argument entirely.
        return hasAccount(accountID);
    }

    @Override
    public boolean renameAccount(UUID accountID, String newName) {
        return plugin.renameAccount(accountID, newName);
    }

    @Override
    public boolean renameAccount(String pluginName, UUID accountID, String newName) {
        return renameAccount(accountID, newName);
    }

    @Override
    public boolean deleteAccount(String pluginName, UUID accountID) {
        // Accounts are never deleted.
        return false;
    }

    @Override
    public boolean accountSupportsCurrency(String pluginName, UUID accountID, String currency) {
        // True only when the account exists and the currency is xp; the plugin name plays no part.
        return hasAccount(accountID) && hasCurrency(currency);
    }

    @Override
    public boolean accountSupportsCurrency(String pluginName, UUID accountID, String world, String currency) {
        return accountSupportsCurrency(pluginName, accountID, currency);
    }

    // --- Balances ---

    @Override
    public BigDecimal getBalance(String pluginName, UUID accountID) {
        // BigDecimal.valueOf(long) gives scale 0, so balances always come back as whole numbers
        // such as 250, never 250.00.
        return BigDecimal.valueOf(plugin.balance(Bukkit.getOfflinePlayer(accountID)));
    }

    @Override
    public BigDecimal getBalance(String pluginName, UUID accountID, String world) {
        return getBalance(pluginName, accountID);
    }

    @Override
    public BigDecimal getBalance(String pluginName, UUID accountID, String world, String currency) {
        // An unsupported currency reads as zero instead of failing, so a caller sees it the same
        // way as an empty account.
        return hasCurrency(currency) ? getBalance(pluginName, accountID) : BigDecimal.ZERO;
    }

    @Override
    public boolean has(String pluginName, UUID accountID, BigDecimal amount) {
        // A rejected amount makes has false whatever the balance is. For example, has(0.5) is
        // false even with 100 points, while has(0) is true for any balance of 0 or more.
        Long points = validateAmount(amount);
        return points != null && plugin.balance(Bukkit.getOfflinePlayer(accountID)) >= points;
    }

    @Override
    public boolean has(String pluginName, UUID accountID, String world, BigDecimal amount) {
        return has(pluginName, accountID, amount);
    }

    @Override
    public boolean has(String pluginName, UUID accountID, String world, String currency, BigDecimal amount) {
        return hasCurrency(currency) && has(pluginName, accountID, amount);
    }

    // --- Money ---

    @Override
    public EconomyResponse withdraw(String pluginName, UUID accountID, BigDecimal amount) {
        // The player is resolved before validation because the invalid-amount response also
        // reports the current balance.
        OfflinePlayer player = Bukkit.getOfflinePlayer(accountID);
        Long points = validateAmount(amount);
        if (points == null) {
            return invalidAmount(player);
        }
        // Whether the withdrawal goes through, for example on a low balance, is decided by
        // plugin.withdraw; this line only converts its result.
        return response(plugin.withdraw(player, points));
    }

    @Override
    public EconomyResponse withdraw(String pluginName, UUID accountID, String world, BigDecimal amount) {
        return withdraw(pluginName, accountID, amount);
    }

    @Override
    public EconomyResponse withdraw(String pluginName, UUID accountID, String world, String currency, BigDecimal amount) {
        // A wrong currency answers NOT_IMPLEMENTED and leaves the balance untouched.
        return hasCurrency(currency) ? withdraw(pluginName, accountID, amount) : unsupportedCurrency(accountID);
    }

    @Override
    public EconomyResponse deposit(String pluginName, UUID accountID, BigDecimal amount) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(accountID);
        Long points = validateAmount(amount);
        if (points == null) {
            return invalidAmount(player);
        }
        // Validation limits only the deposit amount to maxBalance. Whether balance plus amount is
        // allowed is not checked here.
        return response(plugin.deposit(player, points));
    }

    @Override
    public EconomyResponse deposit(String pluginName, UUID accountID, String world, BigDecimal amount) {
        return deposit(pluginName, accountID, amount);
    }

    @Override
    public EconomyResponse deposit(String pluginName, UUID accountID, String world, String currency, BigDecimal amount) {
        return hasCurrency(currency) ? deposit(pluginName, accountID, amount) : unsupportedCurrency(accountID);
    }

    // --- Amounts ---

    private Long validateAmount(BigDecimal amount) {
        // Rejects null, negative, and anything above maxBalance; zero passes. With a maxBalance of
        // 1000, 1000 passes, 1000.5 fails here, and 999.5 passes here but fails at longValueExact.
        // compareTo ignores scale, so 1000.00 counts as equal to 1000.
        if (amount == null || amount.signum() < 0 || amount.compareTo(BigDecimal.valueOf(plugin.maxBalance())) > 0) {
            return null;
        }
        try {
            // longValueExact throws only on a nonzero fraction or long overflow, so 5.00 becomes 5
            // while 5.01 is rejected.
            return amount.longValueExact();
        } catch (ArithmeticException fractional) {
            // A point is whole; a fraction is not something this bank can hold.
            return null;
        }
    }

    private long toDisplayLong(BigDecimal amount) {
        // Zero and negative amounts both display as 0.
        if (amount == null || amount.signum() <= 0) {
            return 0L;
        }
        // Formatting takes a long, and a BigDecimal can be far larger than one. Clamp before converting.
        return amount.min(BigDecimal.valueOf(plugin.maxBalance())).longValue();
    }

    // --- Responses ---

    private EconomyResponse response(TransactionResult result) {
        // Amount and balance are taken from the TransactionResult. The message is empty on
        // success, and on failure it is the plugin's error text in the API language.
        return new EconomyResponse(
                BigDecimal.valueOf(result.amount()),
                BigDecimal.valueOf(result.balance()),
                result.success() ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE,
                result.success() ? "" : plugin.errorText(plugin.apiLanguage(), result.error()));
    }

    private EconomyResponse invalidAmount(OfflinePlayer player) {
        // Nothing was moved, so the reported amount is zero and the balance is the current one.
        return new EconomyResponse(
                BigDecimal.ZERO,
                BigDecimal.valueOf(plugin.balance(player)),
                EconomyResponse.ResponseType.FAILURE,
                plugin.apiText("vault.invalid-amount"));
    }

    private EconomyResponse unsupportedCurrency(UUID accountID) {
        // NOT_IMPLEMENTED, rather than FAILURE, lets a caller tell a wrong currency apart from a
        // refused transaction.
        return new EconomyResponse(
                BigDecimal.ZERO,
                BigDecimal.valueOf(plugin.balance(Bukkit.getOfflinePlayer(accountID))),
                EconomyResponse.ResponseType.NOT_IMPLEMENTED,
                plugin.apiText("vault.unsupported-currency"));
    }

    // --- Shared accounts and members: not offered ---

    @Override
    public boolean createSharedAccount(String pluginName, UUID accountID, String name, UUID owner) {
        return false;
    }

    @Override
    public boolean isAccountOwner(String pluginName, UUID accountID, UUID player) {
        // An account is owned only by its own UUID, and only if that account exists. Since
        // isAccountMember is always false, ownership is the only access any player has.
        return accountID.equals(player) && hasAccount(accountID);
    }

    @Override
    public boolean setOwner(String pluginName, UUID accountID, UUID player) {
        return false;
    }

    @Override
    public boolean isAccountMember(String pluginName, UUID accountID, UUID player) {
        return false;
    }

    @Override
    public boolean addAccountMember(String pluginName, UUID accountID, UUID player) {
        return false;
    }

    @Override
    public boolean addAccountMember(String pluginName, UUID accountID, UUID player, AccountPermission... initialPermissions) {
        return false;
    }

    @Override
    public boolean removeAccountMember(String pluginName, UUID accountID, UUID player) {
        return false;
    }

    @Override
    public boolean hasAccountPermission(String pluginName, UUID accountID, UUID player, AccountPermission permission) {
        // Only the owner of an account holds any permission on it.
        return isAccountOwner(pluginName, accountID, player);
    }

    @Override
    public boolean updateAccountPermission(String pluginName, UUID accountID, UUID player, AccountPermission permission, boolean value) {
        // Permissions cannot be changed; hasAccountPermission depends on ownership alone.
        return false;
    }
}
