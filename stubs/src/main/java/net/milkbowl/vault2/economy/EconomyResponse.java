/* Stand-in for the Vault economy API (not the real library): the methods local.xpeconomy implements. */
package net.milkbowl.vault2.economy;

/** The answer of an economy call: amount, resulting balance, outcome and message. */
public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }

    public final java.math.BigDecimal amount;
    public final java.math.BigDecimal balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(java.math.BigDecimal amount, java.math.BigDecimal balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }
}
