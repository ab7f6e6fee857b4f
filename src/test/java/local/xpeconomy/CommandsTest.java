/*
 * Drives the economy's player and admin commands as StandInRun console lines and checks the
 * printed replies. Every test starts from the same state: Alice is an operator with 300 XP, Bob
 * has none, and both are joined. run returns only the lines printed by its own input, so each
 * assertion sees just that reply, while all() returns the whole log. A payment or an admin give
 * first shows a confirmation, and only the following "press" line on button 1 moves the XP.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player commands, typed at the stand-in server with two players joined and one admin. */
class CommandsTest {
    /**
     * A fresh temporary folder per test serves as the server's data folder, so accounts and
     * exported files never carry over between tests.
     */
    @TempDir Path data;
    private StandInRun server;

    @BeforeEach void start() throws Exception {
        server = new StandInRun(data, false);
        // Each test below relies on this state, with Alice at 300 XP and Bob at 0.
        server.run("op Alice on", "join Alice", "join Bob", "xp Alice 300", "tick 20");
    }

    /**
     * close sends "stop" only if the test has not already done so.
     */
    @AfterEach void stop() { server.close(); }

    @Test void balance() {
        assertTrue(server.run("Alice /money").contains("[Alice] Alice has 300 XP."));
        assertTrue(server.run("Alice /bal Bob").contains("[Alice] Bob has 0 XP."));
        // Bob is not an operator, so looking at another player's balance gives the permission
        // message, while the same lookup by Alice works.
        assertTrue(server.run("Bob /money Alice").contains("[Bob] You do not have permission"));
        assertTrue(server.run("Alice /money NOBODY").contains("No account is known"));
    }

    @Test void payConfirmsThenMovesLiveXp() {
        assertTrue(server.run("Alice /pay Bob 25").contains("Send 25 XP to Bob?"));
        // The notice goes to Bob and is tagged [Bob]. Alice's total then drops by the same amount:
        // 300 - 25 = 275.
        assertTrue(server.run("press Alice 1").contains("[Bob] You received 25 XP from Alice."));
        assertTrue(server.run("xp Bob").contains("total 25 XP"));
        assertTrue(server.run("xp Alice").contains("total 275 XP"));
        assertTrue(server.run("Alice /pay Alice 5").contains("You cannot pay yourself."));
        assertTrue(server.run("Alice /pay Bob 0").contains("That is not a valid amount."));
        // With no amount, the command opens the transfer form with the target already filled in,
        // rather than giving an error.
        assertTrue(server.run("Alice /pay Bob").contains("target = Bob"), "the transfer form opens");
    }

    @Test void goalPrivacyAndFavorites() {
        assertTrue(server.run("Alice /economy goal set 1000 Castle").contains("Savings goal set: Castle, 1,000 XP."));
        assertTrue(server.run("Alice /economy goal set -5").contains("The target must be"));
        assertTrue(server.run("Alice /economy privacy on").contains("now hidden"));
        // Bob is granted xpeconomy.balance.others first, so this refusal comes from Alice's
        // privacy setting and not from a missing permission.
        assertTrue(server.run("perm Bob xpeconomy.balance.others true", "Bob /money Alice").contains("That balance is not public."));
        assertTrue(server.run("Alice /economy favorite add Bob").contains("Added Bob"));
        assertTrue(server.run("Alice /economy favorite add Alice").contains("You cannot pay yourself."));
    }

    @Test void historyExportNamesTheWrittenFile() throws Exception {
        server.run("Alice /pay Bob 25", "press Alice 1");
        assertTrue(server.run("Alice /economy history").contains("-25 payment"));
        String answer = server.run("Alice /economy history export");
        // Takes the file name from the closing "exported to <name>." of the reply; (?s) lets .*
        // cross line breaks. With no match, replaceAll returns the whole reply, so the file check
        // fails and prints the reply.
        String name = answer.replaceAll("(?s).*exported to (\\S+)\\.\\s*$", "$1");
        assertTrue(Files.isRegularFile(data.resolve("plugins/XPVaultEconomy").resolve(name)), answer);
        // A bare number is not a statement option, so the usage line comes back.
        assertTrue(server.run("Alice /economy statement 5").contains("Usage: /economy statement"));
    }

    @Test void adminCommandsAndTabCompletion() {
        // A line with no player name in front runs as the console.
        assertTrue(server.run("/economy admin give NOBODY 5").contains("That player is unknown."));
        assertTrue(server.run("/economy admin give Alice abc").contains("That is not a valid amount."));
        assertTrue(server.run("/economy admin info").contains("Accounts: 2"));
        assertTrue(server.run("tab Alice /economy go").contains("suggestions: goal"));
        assertTrue(server.run("tab Alice /pay B").contains("suggestions: Bob"));
        // The trailing space asks for completions of an empty first argument, and for /baltop the
        // first suggestion is page 1.
        assertTrue(server.run("tab Alice /baltop ").contains("suggestions: 1"));
        assertTrue(server.run("tab Alice /economy admin ").contains("reload, migration, review"));
    }

    @Test void leaderboardStatementAndAdminChanges() throws Exception {
        // Records the log length so that later checks only read output produced after this point.
        int from = server.all().length();
        server.run("Alice /baltop");
        // The ranking is computed on the storage thread and answered on a later tick.
        server.eventually(() -> server.all().substring(from).contains("#2 Bob"));
        String top = server.all().substring(from);
        assertTrue(top.contains("#1 Alice: 300 XP") && top.contains("#2 Bob: 0 XP"), top);
        assertTrue(server.run("Alice /baltop x").contains("That is not a valid page."));
        assertTrue(server.run("Alice /economy statement").contains("== Account statement =="));
        assertTrue(server.run("Alice /economy statement summary 30").contains("Last 30 days"));
        String export = server.run("Alice /economy statement export 30");
        String name = export.replaceAll("(?s).*exported to (\\S+)\\.\\s*$", "$1");
        assertTrue(Files.isRegularFile(data.resolve("plugins/XPVaultEconomy").resolve(name)), export);
        // A give with a reason first shows the before and after values, and the press on the next
        // line applies it. The console take on the line after that applies at once: 50 - 5 = 45.
        assertTrue(server.run("Alice /economy admin give Bob 50 bonus").contains("Bob: 0 becomes 50."));
        assertTrue(server.run("press Alice 1").contains("Bob now has 50 XP."));
        assertTrue(server.run("/economy admin take Bob 5").contains("Bob now has 45 XP."));
        // The reason "bonus" from the give shows up in Bob's admin history.
        assertTrue(server.run("Alice /economy admin history Bob").contains("bonus"));
    }
}
