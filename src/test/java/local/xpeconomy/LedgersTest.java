/*
 * Runs requests, payment limits, cheques, banks, standing orders, term deposits and funds end to
 * end as StandInRun console lines. Jobs that depend on time are tested by stopping the server,
 * moving a date in a JSON ledger under plugins/XPVaultEconomy/data into the past or near future,
 * and starting again. The next ticks then find that item due. Each test begins with Alice and Bob
 * joined and grants its own XP.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Requests, limits, cheques, banks, standing orders, term deposits and funds, end to end. */
class LedgersTest {
    @TempDir Path data;
    private StandInRun server;

    @BeforeEach void start() throws Exception { server = begin(); }

    @AfterEach void stop() { server.close(); }

    /**
     * Used both for setup and after each restart, so a restarted server has the same two players
     * joined.
     */
    private StandInRun begin() throws Exception {
        StandInRun run = new StandInRun(data, false);
        run.run("join Alice", "join Bob", "tick 20");
        return run;
    }

    private Path ledger(String name) { return data.resolve("plugins/XPVaultEconomy/data/" + name); }

    /** Stops, lets the edit change the ledger file, and starts again with both players joined. */
    private void restartWith(String file, java.util.function.Consumer<JsonObject> edit) throws Exception {
        server.run("stop");
        // Reads the ledger as it stands after the stop.
        JsonObject json = JsonParser.parseString(Files.readString(ledger(file))).getAsJsonObject();
        edit.accept(json);
        Files.writeString(ledger(file), json.toString());
        // The new run reads the edited file from the same data folder; the stopped run is simply
        // replaced.
        server = begin();
    }

    @Test void requestsAndLimits() {
        server.run("xp Alice 1000", "xp Bob 500", "tick 20");
        assertTrue(server.run("Bob /economy request Alice 40 Lunch").contains("[Alice] Bob asks you for 40 XP: Lunch"));
        // Opens Alice's request list and presses the first entry. The next press of button 1 pays
        // it, so Bob goes from 500 to 540.
        server.run("Alice /economy requests", "press Alice 1");
        assertTrue(server.run("press Alice 1").contains("Request paid."), server.all());
        assertTrue(server.run("xp Bob").contains("total 540 XP"));
        assertTrue(server.run("Alice /economy request Nobody 5 Tea").contains("That player has no account."));
        assertTrue(server.run("Alice /economy request Bob 5").contains("Usage: /economy request <player> <amount> <purpose>"));
        // Sets a single-payment limit of 50 and a daily limit of 200. The payment of 60 that
        // follows is over the single limit, so Bob stays at 540.
        assertTrue(server.run("Alice /economy limits 50 200").contains("single 50, daily 200"));
        server.run("Alice /pay Bob 60", "press Alice 1");
        assertTrue(server.run("xp Bob").contains("total 540 XP"), "the single limit refuses the payment");
    }

    @Test void chequesRedeemOnceAndStayOutOfCrafting() {
        server.run("xp Alice 1000", "tick 20", "Alice /economy cheque 100 2");
        // Two cheques of 100 take 200 from Alice's 1000, leaving 800.
        assertTrue(server.run("press Alice 1").contains("Issued 2 cheques of 100 XP each (200 XP in all)."));
        assertTrue(server.run("xp Alice").contains("total 800 XP"));
        String hand = server.run("hand Alice");
        assertTrue(hand.contains("PAPER") && hand.contains("cheque_id") && hand.contains("cheque_amount=100"), hand);
        // Crafting with the cheque in hand gives no result.
        assertTrue(server.run("craft Alice").contains("craft result: (empty hand)"));
        var player = Bukkit.getPlayerExact("Alice");
        ItemStack copy = new ItemStack(Material.PAPER);
        // Copies all persistent data of the held cheque onto a new paper item, which gives a
        // second item carrying the same cheque_id.
        copy.getItemMeta().getPersistentDataContainer().values().putAll(
                player.getInventory().getItemInMainHand().getItemMeta().getPersistentDataContainer().values());
        server.run("use Alice");
        // Redeeming the first cheque adds its 100: 800 + 100 = 900.
        assertTrue(server.run("xp Alice").contains("total 900 XP"));
        player.getInventory().setItemInMainHand(copy);
        server.run("use Alice");
        assertTrue(server.run("xp Alice").contains("total 900 XP"), "a redeemed cheque is refused");
        server.run("Alice /economy cheque 100000 1");
        // The amount check happens at confirmation, so the refusal only shows after the press.
        assertTrue(server.run("press Alice 1").contains("You need 100,000 XP for these cheques."));
    }

    @Test void banksFromCreationToArchive() {
        server.run("xp Alice 1000", "tick 20");
        assertTrue(server.run("Alice /economy bank create Castle").contains("Bank Castle created."));
        // "x" has one character, below the three-character minimum.
        assertTrue(server.run("Alice /economy bank create x").contains("Bank names have 3 to 16 letters, digits, _ or -."));
        assertTrue(server.run("Bob /economy bank deposit Castle 5").contains("You are not a member of that bank."));
        // 100 in and 40 out leave the bank with 60, and Alice with 1000 - 100 + 40 = 940.
        server.run("Alice /economy bank deposit Castle 100", "Alice /economy bank withdraw Castle 40");
        assertTrue(server.run("Alice /economy bank info Castle").contains("60 XP"));
        server.run("Alice /economy bank delete Castle", "press Alice 1");
        // Deleting returns the remaining 60, bringing Alice back to 1000.
        assertTrue(server.run("xp Alice").contains("total 1000 XP"));
        assertTrue(Files.isDirectory(ledger("closed-banks")));
    }

    @Test void standingOrderPaysWhenDue() throws Exception {
        // Confirming the order pays Bob the first 10 XP at once.
        server.run("xp Alice 1000", "tick 20", "Alice /economy standing add Bob 10 1d 3", "press Alice 1");
        assertTrue(server.run("xp Bob").contains("total 10 XP"));
        assertTrue(server.run("Alice /economy standing add Bob 10 5m").contains("That interval is not allowed."));
        long soon = System.currentTimeMillis() + 1_500;
        // Moves the first order's nextDue to 1.5 seconds after the clock reading above. The sleep
        // that follows lets it fall due after the restart.
        restartWith("standing-orders.json", json -> json.getAsJsonArray("orders").get(0).getAsJsonObject().addProperty("nextDue", soon));
        Thread.sleep(1_600);
        // "tick 200" gives the scheduler time to pay, and the output must contain a message for
        // Bob.
        String run = server.run("tick 200");
        assertTrue(run.contains("[Bob]"), run);
        // A second payment of 10 brings Bob to 20.
        assertTrue(server.run("xp Bob").contains("total 20 XP"), server.all());
    }

    @Test void termDepositMaturesWithInterest() throws Exception {
        server.run("xp Alice 1000", "tick 20", "Alice /economy term open", "input Alice amount 200", "press Alice 1");
        // The first press on the line above chooses the form and this press confirms it; 1000 -
        // 200 = 800.
        assertTrue(server.run("press Alice 1").contains("Term deposit of 200 XP for 7 days opened."));
        assertTrue(server.run("xp Alice").contains("total 800 XP"));
        long past = System.currentTimeMillis() - 1_000;
        // Moves the deposit's open date back seven days and its maturity to one second ago, so it
        // is already mature when the server starts again.
        restartWith("term-deposits.json", json -> {
            JsonObject deposit = json.getAsJsonArray("deposits").get(0).getAsJsonObject();
            deposit.addProperty("opened", past - 7L * 86_400_000L);
            deposit.addProperty("matures", past);
        });
        server.run("tick 200");
        // Principal and interest return to Alice: 800 + 200 + 1 = 1001.
        assertTrue(server.run("xp Alice").contains("total 1001 XP"), server.all());
    }

    @Test void fundReachesItsTargetOrRefunds() throws Exception {
        // Alice opens the fund Party with a target of 100, and Bob contributes 100 through his
        // second fund button.
        server.run("xp Alice 1000", "xp Bob 500", "tick 20", "Alice /economy fund create", "input Alice title Party",
                "input Alice target 100", "press Alice 1", "Bob /economy fund", "press Bob 2", "input Bob amount 100");
        assertTrue(server.run("press Bob 1").contains("You gave 100 XP to Party."));
        // Once the target is reached, the 100 raised goes to Alice: 1000 + 100 = 1100.
        assertTrue(server.run("tick 20", "xp Alice").contains("total 1100 XP"));
        server.run("Alice /economy fund create", "input Alice title Trip", "input Alice target 300", "press Alice 1",
                "Bob /economy fund", "press Bob 2", "input Bob amount 50", "press Bob 1");
        // Bob has given 100 and then 50: 500 - 150 = 350.
        assertTrue(server.run("xp Bob").contains("total 350 XP"));
        long past = System.currentTimeMillis() - 1_000;
        // Moves every fund's deadline into the past. The Trip fund is short of its 300 target, so
        // Bob's 50 comes back and he reaches 400.
        restartWith("funds.json", json -> json.getAsJsonArray("funds").forEach(f -> f.getAsJsonObject().addProperty("deadline", past)));
        server.run("tick 200", "tick 20");
        assertTrue(server.run("xp Bob").contains("total 400 XP"), server.all());
    }

    @Test void ledgersLastAcrossARestartAndUnsavedBookingsAreReplayed() throws Exception {
        // The deposit leaves Alice with 900 and Castle with 100.
        server.run("xp Alice 1000", "tick 20", "Alice /economy bank create Castle", "Alice /economy bank deposit Castle 100");
        String alice = Bukkit.getPlayerExact("Alice").getUniqueId().toString();
        // A deposit of 50 that the bank journalled but the wallets did not save before the stop.
        restartWith("banks.json", json -> {
            // The booking moves Alice from 900 to 850 and is held under the ledger's "pending"
            // array. The start after it must replay it, as the log line checked below shows.
            JsonObject intent = new JsonObject();
            intent.addProperty("account", alice);
            intent.addProperty("before", 900);
            intent.addProperty("after", 850);
            intent.addProperty("seq", 1);
            intent.addProperty("revision", 1);
            if (!json.has("pending")) json.add("pending", new com.google.gson.JsonArray());
            json.getAsJsonArray("pending").add(intent);
        });
        assertTrue(server.all().contains("Restored 1 player balance"), server.all());
        assertTrue(server.run("xp Alice").contains("total 850 XP"));
        // Replaying the booking changes only Alice's wallet; the bank still holds 100.
        assertTrue(server.run("Alice /economy bank info Castle").contains("Castle holds 100 XP."));
    }
}
