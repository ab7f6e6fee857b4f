/*
 * Declares the account operations the economy layer relies on: account lookup and naming,
 * balances, withdraw and deposit that return a TransactionResult, currency names and formatting,
 * API text, a lock object and bank ledgers. Subclasses provide all of these except
 * bankDepositsEnabled.
 */
package local.xpeconomy;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

abstract class EconomyAccounts {
    abstract boolean isEnabled();

    abstract boolean hasAccount(UUID playerId);

    abstract boolean createAccount(OfflinePlayer player);

    abstract boolean createAccount(UUID playerId, String name);

    abstract boolean renameAccount(UUID playerId, String name);

    abstract Map<UUID, String> accountNames();

    abstract Optional<String> accountName(UUID playerId);

    abstract long balance(OfflinePlayer player);

    abstract TransactionResult withdraw(OfflinePlayer player, long amount);

    abstract TransactionResult deposit(OfflinePlayer player, long amount);

    abstract OfflinePlayer resolveKnownPlayer(String name);

    abstract String currencySingular();

    abstract String currencyPlural();

    abstract long maxBalance();

    abstract String apiLanguage();

    abstract String apiText(String key, Object... args);

    abstract String errorText(String key, String fallback);

    abstract String formatPointsForApi(long amount);

    abstract Object transactionLock();

    /**
     * Bank deposits are allowed unless a subclass overrides this to return false.
     */
    boolean bankDepositsEnabled() {
        return true;
    }

    abstract BankLedger vaultBanks();
}
