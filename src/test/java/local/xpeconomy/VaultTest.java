/*
 * Starts a full-mode server with Alice at 300 XP and Bob at none, then calls the Vault v1 and v2
 * services through the server's vault and vault2 commands and checks the printed responses. The
 * tests cover amount rules and unknown accounts, bank calls governed by the vault-api switch in
 * config.yml, and v2 calls working on the same wallets as v1.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Vault v1 and v2 services that full mode registers, called as other plug-ins call them. */
class VaultTest {
    @TempDir Path data;

    private StandInRun start(boolean vaultBanks) throws Exception {
        // The switch is rewritten before the server starts, since a running server would not see
        // the edit; false keeps the text unchanged.
        StandInRun.config(data, "vault-api: false=>vault-api: " + vaultBanks);
        StandInRun server = new StandInRun(data, false);
        server.run("join Alice", "join Bob", "xp Alice 300", "tick 20");
        return server;
    }

    @Test void accountsAndTheirMistakes() throws Exception {
        try (StandInRun server = start(false)) {
            // Formatting adds a thousands separator and the XP unit: 1500 becomes "1,500 XP".
            assertTrue(server.run("vault format 1500").contains("-> 1,500 XP"));
            assertTrue(server.run("vault depositPlayer Alice 50").contains("amount=50.0 balance=350.0 type=SUCCESS"));
            assertTrue(server.run("xp Alice").contains("total 350 XP"));
            // A fractional amount is refused with this message, and the balance stays at 350.
            assertTrue(server.run("vault withdrawPlayer Alice 1.5").contains("type=FAILURE message=Invalid amount value"));
            assertTrue(server.run("vault withdrawPlayer \"Nobody\" 3").contains("message=Unknown account."));
            // 500 is more than Alice's 350, so the withdrawal fails with the balance unchanged.
            assertTrue(server.run("vault withdrawPlayer Alice 500").contains("balance=350.0 type=FAILURE"));
            // A deposit of two billion fails even though it is a whole number.
            assertTrue(server.run("vault depositPlayer Alice 2000000000").contains("type=FAILURE"));
        }
    }

    @Test void banksFollowTheVaultApiSwitch() throws Exception {
        try (StandInRun server = start(true)) {
            assertTrue(server.run("vault createBank Vault1 Alice").contains("type=SUCCESS"));
            // A new bank starts at zero, so a deposit of 100 leaves it at 100; withdrawing 40
            // later leaves 60.
            assertTrue(server.run("vault bankDeposit Vault1 100").contains("balance=100.0 type=SUCCESS"));
            assertTrue(server.run("vault isBankOwner Vault1 Alice").contains("type=SUCCESS"));
            assertTrue(server.run("vault isBankMember Vault1 Bob").contains("type=FAILURE"));
            assertTrue(server.run("vault getBanks").contains("[Vault1]"));
            assertTrue(server.run("vault bankWithdraw Vault1 40").contains("balance=60.0 type=SUCCESS"));
            assertTrue(server.run("vault deleteBank Vault1").contains("type=FAILURE"));
        }
        // This folder's config was never edited, so vault-api keeps false, the text that start
        // replaces, and the bank calls answer NOT_IMPLEMENTED.
        try (StandInRun server = new StandInRun(data.resolve("off"), false)) {
            assertTrue(server.run("join Alice", "vault createBank Other Alice").contains("type=NOT_IMPLEMENTED"));
        }
    }

    @Test void v2OnTheSameWallets() throws Exception {
        try (StandInRun server = start(false)) {
            // v2 prints whole numbers: 300 minus 10 is 290, and the v1 read on the next line sees
            // the same wallet.
            assertTrue(server.run("vault2 withdraw XPVaultEconomy Alice 10").contains("amount=10 balance=290 type=SUCCESS"));
            assertTrue(server.run("vault getBalance Alice").contains("-> 290.0"));
            assertTrue(server.run("vault2 getAccountName Alice").contains("Optional[Alice]"));
            // The form that names a world and a currency is not supported and answers
            // NOT_IMPLEMENTED.
            assertTrue(server.run("vault2 withdraw XPVaultEconomy Alice world gold 5").contains("type=NOT_IMPLEMENTED"));
            // An account created through v2 for an unknown UUID is then reported as existing.
            assertTrue(server.run("vault2 createAccount 11111111-1111-1111-1111-111111111111 Carl",
                    "vault2 hasAccount 11111111-1111-1111-1111-111111111111").contains("hasAccount -> true"));
        }
    }
}
