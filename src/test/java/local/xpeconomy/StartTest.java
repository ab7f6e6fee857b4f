/*
 * Runs the plug-in on a StandInRun server in a temporary folder, sends it text commands and checks
 * the printed output, player data and saved files. In lite mode the Vault balance is the player's
 * live experience. In full mode balances are kept in a store that survives a restart and follows
 * the experience left after death. A malformed config.yml leaves the plug-in disabled in either
 * mode.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start in lite and full mode, and a broken config.yml. */
class StartTest {
    /**
     * JUnit gives each test a fresh empty folder, so nothing carries over between tests; two runs
     * in one test share it, which is how a restart is tested.
     */
    @TempDir Path data;

    @Test void liteModeServesVaultOverLiveXp() throws Exception {
        try (StandInRun server = new StandInRun(data, true)) {
            String joined = server.run("op Alice on", "join Alice", "xp Alice 100");
            assertTrue(joined.contains("[Alice] Running in Lite mode"), joined);
            // The balance is the live experience: 100, plus 50 is 150, minus 30 is 120, and the xp
            // command then reports those same 120 points.
            assertTrue(server.run("vault getBalance Alice").contains("getBalance -> 100.0"));
            assertTrue(server.run("vault depositPlayer Alice 50").contains("balance=150.0 type=SUCCESS"));
            assertTrue(server.run("vault withdrawPlayer Alice 30").contains("balance=120.0 type=SUCCESS"));
            assertTrue(server.run("xp Alice").contains("total 120 XP"));
            var player = Bukkit.getPlayerExact("Alice");
            // Only the presence of this namespaced key in Alice's persistent data is checked, not
            // its value.
            assertTrue(player.getPersistentDataContainer().values().containsKey("xpvaulteconomy:lite_start_xp"));
            // Bob has quit, so his balance reads 0.0 and a deposit of 10 to him is refused.
            server.run("join Bob", "quit Bob");
            assertTrue(server.run("vault getBalance Bob").contains("getBalance -> 0.0"));
            assertTrue(server.run("vault depositPlayer Bob 10").contains("type=FAILURE"));
            // The v2 call names the plug-in and sees the 120 left by the v1 calls, printed without
            // a decimal part.
            assertTrue(server.run("vault2 getBalance XPVaultEconomy Alice").contains("-> 120"));
        }
    }

    @Test void fullModeImportsSyncsGivesAndKeepsBalances() throws Exception {
        try (StandInRun server = new StandInRun(data, false)) {
            // The 500 XP Alice holds on joining becomes her stored balance after the ticks, as the
            // next line checks.
            server.run("join Alice", "xp Alice 500", "tick 20");
            assertTrue(server.run("vault getBalance Alice").contains("-> 500.0"));
            // The admin give adds 100 to the stored balance and to her experience alike: 500
            // becomes 600 in both.
            server.run("/economy admin give Alice 100");
            assertTrue(server.run("vault getBalance Alice").contains("-> 600.0"));
            assertTrue(server.run("xp Alice").contains("total 600 XP"));
            // The experience is set to 650 after the give, so the saved file must hold 650 and not
            // 600 once stop has run.
            server.run("xp Alice 650", "stop");
        }
        assertTrue(Files.readString(data.resolve("plugins/XPVaultEconomy/data/balances.yml")).contains("650"));
        // A second server in the same folder reads balances.yml back and gives Alice the 650 XP
        // again when she joins.
        try (StandInRun server = new StandInRun(data, false)) {
            assertTrue(server.run("join Alice", "tick 2", "xp Alice").contains("total 650 XP"));
        }
    }

    @Test void theWalletFollowsTheXpThatDeathLeaves() throws Exception {
        try (StandInRun server = new StandInRun(data, false)) {
            // Death leaves Alice no experience after respawn; the wallet follows that and does not
            // restore the 500 she had.
            server.run("join Alice", "xp Alice 500", "tick 20", "die Alice", "respawn Alice", "tick 2");
            assertTrue(server.run("Alice /money").contains("Alice has 0 XP."));
            assertTrue(server.run("vault getBalance Alice").contains("-> 0.0"));
        }
    }

    @Test void yamlErrorStopsTheStartInBothModes() throws Exception {
        for (boolean lite : new boolean[] {true, false}) {
            // Each mode gets its own subfolder because each server needs its own plugins folder.
            Path folder = data.resolve(lite ? "lite" : "full");
            Files.createDirectories(folder.resolve("plugins/XPVaultEconomy"));
            // The flow sequence opened by "[1" is never closed, so the file is not valid YAML.
            Files.writeString(folder.resolve("plugins/XPVaultEconomy/config.yml"), "economy:\n  maximum-balance: [1\n  x: 2\n");
            try (StandInRun server = new StandInRun(folder, lite)) {
                // The (?s) flag lets .* cross line breaks in the whole log; the message must give
                // both a line and a column number.
                assertTrue(server.all().matches("(?s).*YAML error at line \\d+, column \\d+.*"), server.all());
                assertFalse(Bukkit.getPluginManager().getPlugin("XPVaultEconomy").isEnabled());
            }
        }
    }
}
