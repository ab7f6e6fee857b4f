/*
 * Adapts the plugin's whole-number point accounts and bank ledger to the Vault Economy interface.
 * The player-name overloads first resolve a known player and then delegate to the OfflinePlayer
 * overloads, and the world-name overloads ignore the world, so every call lands on one code path
 * per operation. Amounts are accepted only as finite, non-negative whole numbers no larger than
 * the plugin's maximum balance; anything else becomes a failure response and not an exception.
 * Bank calls all run through bankResult, which checks that a ledger exists, is readable and knows
 * the bank before the action runs, and the read-check-change steps of delete, withdraw and deposit
 * hold the plugin's transaction lock.
 */
package local.xpeconomy;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

final class XPEconomyProvider implements Economy {
  private final EconomyAccounts plugin;
  XPEconomyProvider(EconomyAccounts plugin) { this.plugin = plugin; }

  @Override public boolean isEnabled() { return plugin.isEnabled(); }
  @Override public String getName() { return "XPVaultEconomy"; }
  /**
   * Bank support depends on whether the plugin gives a ledger, so it can differ from call to call.
   */
  @Override public boolean hasBankSupport() { return plugin.vaultBanks() != null; }
  /**
   * Zero digits matches the whole-point amounts that validateAmount enforces.
   */
  @Override public int fractionalDigits() { return 0; }
  @Override public String format(double amount) {
    // Rounds down and clamps at zero before formatting, e.g. 2.7 formats as 2 and -4 as 0.
    return plugin.formatPointsForApi(Math.max(0, (long) Math.floor(amount)));
  }
  @Override public String currencyNamePlural() { return plugin.currencyPlural(); }
  @Override public String currencyNameSingular() { return plugin.currencySingular(); }

  @Override public boolean hasAccount(String playerName) {
    // A name that does not resolve gives false here, 0 from getBalance and an unknown-account
    // failure from the money methods.
    OfflinePlayer player = plugin.resolveKnownPlayer(playerName);
    return player != null && hasAccount(player);
  }

  @Override public boolean hasAccount(OfflinePlayer player) {
    return plugin.hasAccount(player.getUniqueId());
  }

  @Override public boolean hasAccount(String playerName, String worldName) {
    // The world is ignored; every world shares one account.
    return hasAccount(playerName);
  }

  @Override public boolean hasAccount(OfflinePlayer player, String worldName) {
    return hasAccount(player);
  }

  @Override public double getBalance(String playerName) {
    OfflinePlayer player = plugin.resolveKnownPlayer(playerName);
    return player == null ? 0 : getBalance(player);
  }

  @Override public double getBalance(OfflinePlayer player) {
    return plugin.balance(player);
  }

  @Override public double getBalance(String playerName, String worldName) {
    return getBalance(playerName);
  }

  @Override public double getBalance(OfflinePlayer player, String worldName) {
    return getBalance(player);
  }

  @Override public boolean has(String playerName, double amount) {
    OfflinePlayer player = plugin.resolveKnownPlayer(playerName);
    return player != null && has(player, amount);
  }

  @Override public boolean has(OfflinePlayer player, double amount) {
    Long points = validateAmount(amount);
    // An invalid amount such as 2.5 or NaN gives false rather than comparing a rounded value.
    return points != null && plugin.balance(player) >= points;
  }

  @Override public boolean has(String playerName, String worldName, double amount) {
    return has(playerName, amount);
  }

  @Override public boolean has(OfflinePlayer player, String worldName, double amount) {
    return has(player, amount);
  }

  @Override public EconomyResponse withdrawPlayer(String playerName, double amount) {
    OfflinePlayer player = plugin.resolveKnownPlayer(playerName);
    return player == null ? unknownPlayer() : withdrawPlayer(player, amount);
  }

  @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
    // Validation happens before the plugin is called, so a rejected amount never reaches withdraw
    // or deposit.
    Long points = validateAmount(amount);
    if (points == null) {
      return invalidAmount(player, amount);
    }
    return response(plugin.withdraw(player, points));
  }

  @Override public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
    return withdrawPlayer(playerName, amount);
  }

  @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
    return withdrawPlayer(player, amount);
  }

  @Override public EconomyResponse depositPlayer(String playerName, double amount) {
    OfflinePlayer player = plugin.resolveKnownPlayer(playerName);
    return player == null ? unknownPlayer() : depositPlayer(player, amount);
  }

  @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
    Long points = validateAmount(amount);
    if (points == null) return invalidAmount(player, amount);
    return response(plugin.deposit(player, points));
  }

  @Override public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
    return depositPlayer(playerName, amount);
  }

  @Override public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
    return depositPlayer(player, amount);
  }

  private Long validateAmount(double amount) {
    // Whole-number test: 3.0 passes and becomes 3, 3.5 fails because rint gives 4.0, and
    // negatives, infinities, NaN and amounts above maxBalance give null.
    if (!Double.isFinite(amount) || amount < 0 || amount != Math.rint(amount)
        || amount > plugin.maxBalance()) {
      return null;
    }
    return (long) amount;
  }

  private EconomyResponse invalidAmount(OfflinePlayer player, double amount) {
    // The failure still reports the player's current balance, and the message shows the raw amount
    // as given.
    return new EconomyResponse(0, plugin.balance(player),
        EconomyResponse.ResponseType.FAILURE,
        plugin.apiText("vault.invalid-amount-value", "amount", amount));
  }

  private EconomyResponse unknownPlayer() {
    return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE,
        plugin.apiText("vault.unknown-account"));
  }

  private EconomyResponse response(TransactionResult result) {
    // Copies amount and balance from the plugin result; the message is empty on success and on
    // failure is the plugin's error text in the API language.
    return new EconomyResponse(result.amount(), result.balance(),
        result.success() ? EconomyResponse.ResponseType.SUCCESS
            : EconomyResponse.ResponseType.FAILURE,
        result.success() ? "" : plugin.errorText(plugin.apiLanguage(), result.error()));
  }

  private EconomyResponse unsupportedBank() {
    return new EconomyResponse(0, 0, EconomyResponse.ResponseType.NOT_IMPLEMENTED,
        plugin.apiText("vault.no-banks"));
  }

  private EconomyResponse bankFailure(String key, long balance) {
    return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE,
        plugin.apiText(key));
  }

  private EconomyResponse bankResult(String name,
      Function<BankLedger, EconomyResponse> action) {
    BankLedger ledger = plugin.vaultBanks();
    if (ledger == null) return unsupportedBank();
    if (!ledger.readable()) return bankFailure("vault.bank-storage", 0);
    if (ledger.get(name).isEmpty()) return bankFailure("vault.bank-unknown", 0);
    return action.apply(ledger);
  }

  @Override public EconomyResponse createBank(String name, String player) {
    OfflinePlayer owner = plugin.resolveKnownPlayer(player);
    return owner == null ? unknownPlayer() : createBank(name, owner);
  }

  @Override public EconomyResponse createBank(String name, OfflinePlayer player) {
    // Creation skips bankResult because the bank does not exist yet, but still needs a ledger and
    // enabled bank deposits.
    BankLedger ledger = plugin.vaultBanks();
    if (ledger == null) return unsupportedBank();
    try {
      if (!plugin.bankDepositsEnabled()) {
        return bankFailure("bank.error.deposit-denied", 0);
      }
      ledger.create(name, player.getUniqueId(), System.currentTimeMillis(),
          Integer.MAX_VALUE);
      return new EconomyResponse(0, 0, EconomyResponse.ResponseType.SUCCESS, "");
    } catch (IOException failure) {
      // The name and taken codes both map to the bank-name message; every other IOException is
      // reported as a storage failure.
      String code = BankTransfers.code(failure);
      return bankFailure(
          code.equals("name") || code.equals("taken") ? "vault.bank-name"
              : "vault.bank-storage", 0);
    }
  }

  @Override
  public EconomyResponse deleteBank(String name) {
    return bankResult(name, ledger -> {
      // The balance check and the removal share the lock, so no deposit can land between them.
      synchronized (plugin.transactionLock()) {
        long balance = ledger.get(name).map(BankLedger.Bank::balance).orElse(0L);
        // A bank holding points cannot be deleted; the failure reports its balance.
        if (balance > 0) return bankFailure("vault.bank-not-empty", balance);
        try {
          ledger.remove(name);
        } catch (IOException failure) {
          return bankFailure("vault.bank-storage", balance);
        }
        return new EconomyResponse(0, 0, EconomyResponse.ResponseType.SUCCESS, "");
      }
    });
  }

  @Override public EconomyResponse bankBalance(String name) {
    return bankResult(name, ledger -> {
      long balance = ledger.get(name).map(BankLedger.Bank::balance).orElse(0L);
      return new EconomyResponse(0, balance, EconomyResponse.ResponseType.SUCCESS, "");
    });
  }

  @Override public EconomyResponse bankHas(String name, double amount) {
    // Reads the balance without the lock, so the answer can be stale by the time a withdrawal
    // follows.
    return bankResult(name, ledger -> {
      long balance = ledger.get(name).map(BankLedger.Bank::balance).orElse(0L);
      Long points = validateAmount(amount);
      if (points == null) return bankFailure("vault.bank-amount", balance);
      return balance >= points
          ? new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, "")
          : bankFailure("vault.bank-insufficient", balance);
    });
  }

  @Override public EconomyResponse bankWithdraw(String name, double amount) {
    return bankChange(name, amount, false);
  }

  @Override public EconomyResponse bankDeposit(String name, double amount) {
    return bankChange(name, amount, true);
  }

  private EconomyResponse bankChange(String name, double amount, boolean deposit) {
    return bankResult(name, ledger -> {
      // The balance is read, checked and changed under the transaction lock.
      synchronized (plugin.transactionLock()) {
        long balance = ledger.get(name).map(BankLedger.Bank::balance).orElse(0L);
        Long points = validateAmount(amount);
        if (points == null) return bankFailure("vault.bank-amount", balance);
        if (deposit && !plugin.bankDepositsEnabled()) {
          return bankFailure("bank.error.deposit-denied", balance);
        }
        // A zero amount succeeds at once without calling the ledger, so no zero change is written.
        if (points == 0) {
          return new EconomyResponse(0, balance, EconomyResponse.ResponseType.SUCCESS, "");
        }
        try {
          // Withdrawals are sent as a negative change of the same size, with a null counterparty,
          // the api tag, the current time and the plugin's maximum balance.
          ledger.change(name, deposit ? points : -points, null, "api",
              System.currentTimeMillis(), plugin.maxBalance());
        } catch (IOException failure) {
          String code = BankTransfers.code(failure);
          // The insufficient code maps to the insufficient message, full to the full message, and
          // any other code to storage.
          return bankFailure(code.equals("insufficient") ? "vault.bank-insufficient"
              : code.equals("full") ? "vault.bank-full" : "vault.bank-storage", balance);
        }
        return new EconomyResponse(points,
            ledger.get(name).map(BankLedger.Bank::balance).orElse(0L),
            EconomyResponse.ResponseType.SUCCESS, "");
      }
    });
  }

  @Override public EconomyResponse isBankOwner(String name, String playerName) {
    OfflinePlayer player = plugin.resolveKnownPlayer(playerName);
    return player == null ? unknownPlayer() : isBankOwner(name, player);
  }

  @Override public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
    // Only the recorded owner's UUID passes; every other player gets a not-owner failure.
    return bankResult(name, ledger -> ledger.get(name)
        .filter(b -> b.owner().equals(player.getUniqueId())).isPresent()
        ? new EconomyResponse(0, 0, EconomyResponse.ResponseType.SUCCESS, "")
        : bankFailure("vault.bank-not-owner", 0));
  }

  @Override public EconomyResponse isBankMember(String name, String playerName) {
    OfflinePlayer player = plugin.resolveKnownPlayer(playerName);
    return player == null ? unknownPlayer() : isBankMember(name, player);
  }

  @Override public EconomyResponse isBankMember(String name, OfflinePlayer player) {
    // Membership is decided by the bank's own member check for the player's UUID.
    return bankResult(name, ledger -> ledger.get(name)
        .filter(b -> b.member(player.getUniqueId())).isPresent()
        ? new EconomyResponse(0, 0, EconomyResponse.ResponseType.SUCCESS, "")
        : bankFailure("vault.bank-not-member", 0));
  }

  @Override public List<String> getBanks() {
    BankLedger ledger = plugin.vaultBanks();
    // With no ledger the list is empty and not null.
    return ledger == null ? Collections.emptyList()
        : ledger.all().stream().map(BankLedger.Bank::name).toList();
  }

  @Override public boolean createPlayerAccount(String playerName) {
    OfflinePlayer player = plugin.resolveKnownPlayer(playerName);
    return player != null && createPlayerAccount(player);
  }

  @Override public boolean createPlayerAccount(OfflinePlayer player) {
    // Account creation is left wholly to the plugin, and its boolean is passed back unchanged.
    return plugin.createAccount(player);
  }

  @Override public boolean createPlayerAccount(String playerName, String worldName) {
    return createPlayerAccount(playerName);
  }

  @Override public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
    return createPlayerAccount(player);
  }
}
