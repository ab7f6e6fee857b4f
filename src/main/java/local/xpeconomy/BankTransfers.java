/*
 * Moves XP between a player's wallet and a ledger bank. Each operation first checks the current
 * bank and then changes the wallet. It then records the ledger change together with any intent the
 * wallet supplies. If the ledger call throws, the wallet step is reversed, and a reversal that
 * also fails is reported through severe. Each operation returns null on success or a short reason
 * code.
 */
package local.xpeconomy;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/** Two-sided bank writes with rollback and explicit critical review messages. */
final class BankTransfers {
  /**
   * The balance of a TransactionResult is read as the wallet balance after the call. refund falls
   * back to give, and a null intent means nothing is journaled.
   */
  interface Wallet {
    TransactionResult take(UUID player, long amount);

    TransactionResult give(UUID player, long amount);

    default TransactionResult refund(UUID player, long amount, long after) {
      return give(player, amount);
    }

    default PendingBookings.Intent intent(UUID player, long before, long after) { return null; }
  }

  private BankTransfers() {
  }

  private static List<PendingBookings.Intent> journal(Wallet wallet, UUID player, long before, long after) {
    PendingBookings.Intent intent = wallet.intent(player, before, after);
    return intent == null ? List.of() : List.of(intent);
  }

  /**
   * readable is checked after get because an unreadable ledger also yields an empty result, so
   * "storage" wins over "unknown". The intent's before value is rebuilt from the result: with a
   * wallet of 500 and a deposit of 200, take leaves 300, so the intent is (500, 300).
   */
  static String deposit(BankLedger ledger, Wallet wallet, UUID player, String bank, long amount,
      long now, long maximum, Consumer<String> severe) {
    if (amount <= 0) return "amount";
    Optional<BankLedger.Bank> current = ledger.get(bank);
    if (!ledger.readable()) return "storage";
    if (current.isEmpty()) return "unknown";
    if (!current.get().member(player)) return "not-member";
    if (!current.get().owner().equals(player) && !current.get().allowance(player).deposit()) return "deposit-denied";
    if (current.get().balance() + amount > Math.min(2_147_483_647L, maximum)) return "full";
    TransactionResult taken = wallet.take(player, amount);
    if (!taken.success()) return "insufficient";
    try {
      ledger.change(bank, amount, player, "deposit", now, maximum, journal(wallet, player, taken.balance() + amount, taken.balance()));
      return null;
    } catch (IOException failure) {
      TransactionResult refund = wallet.refund(player, amount, taken.balance());
      if (!refund.success()) severe.accept("Bank deposit of " + amount + " XP by " + player
          + " into " + bank + " failed and the refund failed too; manual balance review required: "
          + failure.getMessage());
      return code(failure);
    }
  }

  /**
   * admin skips the membership and allowance checks but not the balance check. Because the ledger
   * logs kind "withdraw", the withdrawal counts toward the player's daily total.
   */
  static String withdraw(BankLedger ledger, Wallet wallet, UUID player, String bank, long amount,
      long now, long maximum, boolean admin, Consumer<String> severe) {
    if (amount <= 0) return "amount";
    Optional<BankLedger.Bank> current = ledger.get(bank);
    if (!ledger.readable()) return "storage";
    if (current.isEmpty()) return "unknown";
    if (!admin && !current.get().member(player)) return "not-member";
    String policy = current.get().maySpend(player, amount, now);
    if (!admin && policy != null) return policy;
    if (current.get().balance() < amount) return "insufficient";
    TransactionResult given = wallet.give(player, amount);
    if (!given.success()) return "player-full";
    try {
      ledger.change(bank, -amount, player, "withdraw", now, maximum, journal(wallet, player, given.balance() - amount, given.balance()));
      return null;
    } catch (IOException failure) {
      TransactionResult back = wallet.take(player, amount);
      if (!back.success()) severe.accept("Bank withdrawal of " + amount + " XP from "
          + bank + " by " + player + " could not be saved and the XP could not be taken back; manual review required: "
          + failure.getMessage());
      return code(failure);
    }
  }

  /**
   * Pays any remaining balance to the owner before the bank is removed; if that payment fails, the
   * bank is untouched and the result is "owner-full".
   */
  static String close(BankLedger ledger, Wallet wallet, String bank, Consumer<String> severe) {
    Optional<BankLedger.Bank> current = ledger.get(bank);
    if (!ledger.readable()) return "storage";
    if (current.isEmpty()) return "unknown";
    BankLedger.Bank closing = current.get();
    long balance = closing.balance();
    List<PendingBookings.Intent> intents = List.of();
    if (balance > 0) {
      TransactionResult paid = wallet.give(closing.owner(), balance);
      if (!paid.success()) return "owner-full";
      intents = journal(wallet, closing.owner(), paid.balance() - balance, paid.balance());
    }
    try {
      ledger.remove(bank, intents);
      return null;
    } catch (IOException failure) {
      if (balance > 0 && !wallet.take(closing.owner(), balance).success()) severe.accept("Bank "
          + bank + " could not be removed and its " + balance + " XP paid to " + closing.owner()
          + " could not be taken back; manual review required: " + failure.getMessage());
      return code(failure);
    }
  }

  /**
   * Only the listed messages pass through unchanged; "storage", "archive", "duplicate" and a null
   * message all become "storage".
   */
  static String code(IOException failure) {
    return switch (failure.getMessage() == null ? "" : failure.getMessage()) {
      case "name", "taken", "capacity", "unknown", "member", "members", "insufficient", "full", "invalid", "not-owner", "not-member" -> failure.getMessage();
      default -> "storage";
    };
  }
}
