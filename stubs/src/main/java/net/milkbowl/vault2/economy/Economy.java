/* Stand-in for the Vault economy API (not the real library): the methods local.xpeconomy implements. */
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface Economy {
    boolean isEnabled();
    String getName();
    boolean hasSharedAccountSupport();
    boolean hasMultiCurrencySupport();
    int fractionalDigits(String pluginName);
    String format(BigDecimal amount);
    String format(String pluginName, BigDecimal amount);
    String format(BigDecimal amount, String currency);
    String format(String pluginName, BigDecimal amount, String currency);
    boolean hasCurrency(String currency);
    String getDefaultCurrency(String pluginName);
    String defaultCurrencyNamePlural(String pluginName);
    String defaultCurrencyNameSingular(String pluginName);
    Collection<String> currencies();
    boolean createAccount(UUID accountID, String name);
    boolean createAccount(UUID accountID, String name, boolean player);
    boolean createAccount(UUID accountID, String name, String worldOrCurrency);
    boolean createAccount(UUID accountID, String name, String world, boolean player);
    Map<UUID, String> getUUIDNameMap();
    Optional<String> getAccountName(UUID accountID);
    boolean hasAccount(UUID accountID);
    boolean hasAccount(UUID accountID, String worldOrCurrency);
    boolean renameAccount(UUID accountID, String newName);
    boolean renameAccount(String pluginName, UUID accountID, String newName);
    boolean deleteAccount(String pluginName, UUID accountID);
    boolean accountSupportsCurrency(String pluginName, UUID accountID, String currency);
    boolean accountSupportsCurrency(String pluginName, UUID accountID, String world, String currency);
    BigDecimal getBalance(String pluginName, UUID accountID);
    BigDecimal getBalance(String pluginName, UUID accountID, String world);
    BigDecimal getBalance(String pluginName, UUID accountID, String world, String currency);
    boolean has(String pluginName, UUID accountID, BigDecimal amount);
    boolean has(String pluginName, UUID accountID, String world, BigDecimal amount);
    boolean has(String pluginName, UUID accountID, String world, String currency, BigDecimal amount);
    EconomyResponse withdraw(String pluginName, UUID accountID, BigDecimal amount);
    EconomyResponse withdraw(String pluginName, UUID accountID, String world, BigDecimal amount);
    EconomyResponse withdraw(String pluginName, UUID accountID, String world, String currency, BigDecimal amount);
    EconomyResponse deposit(String pluginName, UUID accountID, BigDecimal amount);
    EconomyResponse deposit(String pluginName, UUID accountID, String world, BigDecimal amount);
    EconomyResponse deposit(String pluginName, UUID accountID, String world, String currency, BigDecimal amount);
    boolean createSharedAccount(String pluginName, UUID accountID, String name, UUID owner);
    boolean isAccountOwner(String pluginName, UUID accountID, UUID player);
    boolean setOwner(String pluginName, UUID accountID, UUID player);
    boolean isAccountMember(String pluginName, UUID accountID, UUID player);
    boolean addAccountMember(String pluginName, UUID accountID, UUID player);
    boolean addAccountMember(String pluginName, UUID accountID, UUID player, AccountPermission... initialPermissions);
    boolean removeAccountMember(String pluginName, UUID accountID, UUID player);
    boolean hasAccountPermission(String pluginName, UUID accountID, UUID player, AccountPermission permission);
    boolean updateAccountPermission(String pluginName, UUID accountID, UUID player, AccountPermission permission, boolean value);
}
