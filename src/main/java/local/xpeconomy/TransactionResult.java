/*
 * Immutable transaction outcome; success records amount and balance with empty error text.
 */
package local.xpeconomy;

record TransactionResult(boolean success, long amount, long balance, String error) {
    static TransactionResult success(long amount, long balance) {
        return new TransactionResult(true, amount, balance, "");
    }

    static TransactionResult failure(long balance, String error) {
        // Failures always report an amount of zero.
        return new TransactionResult(false, 0, balance, error);
    }
}
