/* Stand-in for the Vault economy API (not the real library): the methods local.xpeconomy implements. */
package net.milkbowl.vault.economy;

/** The answer of an economy call: amount, resulting balance, outcome and message. */
public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }
}
