/*
 * Tests online rewards per interval, the AFK pause and area flag, placeholders and rankings, XP
 * received while away, savings-goal notices, and the reward helpers of XPVaultEconomy. Most tests
 * write a changed config.yml through start and open their own StandInRun in try-with-resources,
 * which stops the server at the end of each block. FAST shortens the interval so a few seconds of
 * sleep cover several intervals.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Online rewards, AFK pause, area flags, placeholders, rankings, away income and goal notices. */
class RewardsTest {
    @TempDir Path data;

    /** Starts with the given config changes, each "from=>to" on the bundled config.yml. */
    private StandInRun start(String... changes) throws Exception {
        // Each change is a plain text replacement, so its "from" part must appear exactly in
        // config.yml; a change that matches nothing has no effect and gives no error.
        StandInRun.config(data, changes);
        return new StandInRun(data, false);
    }

    private static final String FAST = "interval-seconds: 60=>interval-seconds: 1";

    @Test void onlinePlayersArePaidPerIntervalAndTheStreakLasts() throws Exception {
        try (StandInRun server = start(FAST, "action-bar: true=>action-bar: false")) {
            server.run("join Alice", "xp Alice 100", "tick 20", "sleep 2.3");
            // The assertion accepts 102 to 109 rather than one number, since the number of
            // one-second intervals that finish during the 2.3-second sleep is not fixed.
            assertTrue(server.run("xp Alice").matches("(?s).*total 10[2-9] XP.*"), server.all());
            assertTrue(server.run("Alice /money").contains("Online reward: next"));
            server.run("hud Alice");
            assertTrue(server.all().contains("+2 XP online reward"), server.all());
            server.run("stop");
        }
        // Read after the stop, the saved reward state contains the completedIntervals counter.
        assertTrue(Files.readString(data.resolve("plugins/XPVaultEconomy/data/online-rewards.yml")).contains("completedIntervals"));
    }

    @Test void afkPauseAndAreaFlag() throws Exception {
        // With a one-second idle limit, rewards pause for a player who has done nothing for a
        // second.
        try (StandInRun server = start(FAST, "pause-after-seconds: 0=>pause-after-seconds: 1")) {
            // Idle time counts from the player's last action; Bob's look at Alice is no action of hers.
            server.run("op Bob on", "join Alice", "join Bob", "Alice say hi", "tick 20", "sleep 2.5");
            // Alice has been idle for 2.5 seconds, well past the one-second limit.
            assertTrue(server.run("Bob /money Alice").contains("paused while you are away"), server.all());
            // Chatting counts as an action and restarts the reward timer.
            server.run("Alice say hello", "tick");
            assertTrue(server.run("Bob /money Alice").contains("Online reward: next"));
            server.run("sleep 1.2");
            assertTrue(server.run("Bob /money Alice").contains("paused while you are away"));
            // Moving counts as an action too.
            server.run("move Alice");
            assertTrue(server.run("Bob /money Alice").contains("Online reward: next"));
            // Denying the online-rewards area flag stops rewards in that area, whatever the player
            // is doing.
            server.run("flag online-rewards deny", "sleep 1.2");
            assertTrue(server.run("Bob /money Alice").contains("No online rewards in this area."));
        }
    }

    @Test void placeholdersAndRankings() throws Exception {
        try (StandInRun server = start()) {
            server.run("join Alice", "join Bob", "xp Alice 300", "xp Bob 50", "tick 20", "/baltop");
            server.eventually(() -> server.all().contains("#2 Bob"));
            String values = server.run("placeholder Alice %xpvault_balance%|%xpvault_level%|%xpvault_rank%|%xpvault_top_1_name%"
                    + "|%xpvault_top_2_balance%|%xpvault_accounts%|%xpvault_banks_count%|%xpvault_nothing%");
            // With 300 XP Alice is at level 14 and in first place. An unknown placeholder is left
            // exactly as typed.
            assertTrue(values.contains("300|14|1|Alice|50|2|0|%xpvault_nothing%"), values);
            String ranking = server.run("ranking xpvault balance 5");
            assertTrue(ranking.contains("1. Alice 300") && ranking.contains("2. Bob 50"), ranking);
        }
        // Both rankings and top are switched off, so the ranking answers "No ranking" and the rank
        // placeholder turns into an empty string.
        try (StandInRun server = start("rankings:\n  enabled: true=>rankings:\n  enabled: false", "top:\n  enabled: true=>top:\n  enabled: false")) {
            server.run("join Alice", "tick 20");
            assertTrue(server.run("ranking xpvault balance").contains("No ranking"));
            assertTrue(server.run("placeholder Alice [%xpvault_rank%]").contains("[]"));
        }
    }

    @Test void awayIncomeIsSummedOnceAtTheNextJoin() throws Exception {
        try (StandInRun server = start()) {
            server.run("join Alice", "join Bob", "xp Alice 300", "tick 20", "quit Bob");
            // Bob is offline while Alice pays him twice: 10 + 5 = 15.
            server.run("Alice /pay Bob 10", "press Alice 1", "Alice /pay Bob 5", "press Alice 1");
            String join = server.run("join Bob", "tick 70");
            assertTrue(join.contains("received 15 XP in 2 payments from Alice"), join);
            // Rejoining a second time brings no away summary, so the sum is reported only once.
            assertFalse(server.run("quit Bob", "join Bob", "tick 70").contains("while you were away"));
        }
    }

    @Test void goalReachedNoticeComesOncePerTarget() throws Exception {
        try (StandInRun server = start()) {
            server.run("join Alice", "tick 20", "Alice /economy goal set 100 Castle", "Alice /economy goal notify on");
            assertTrue(server.run("xp Alice 150", "tick 20").contains("You reached your savings goal Castle"));
            // Rising further after reaching the target brings no second notice.
            assertFalse(server.run("xp Alice 160", "tick 20").contains("You reached"));
        }
    }

    @Test void rewardRules() {
        // The expected values pin the formula down. These inputs pay 21 with 0.775 left over, a
        // first argument of 0 pays nothing, growth below 1 counts as 1, and very large inputs stop
        // at Long.MAX_VALUE instead of overflowing.
        var grant = XPVaultEconomy.calculateReward(2, 1.5, 2, 3, 0.4);
        assertEquals(21, grant.payout());
        assertEquals(0.775, grant.fractionalXp(), 1e-9);
        assertEquals(0, XPVaultEconomy.calculateReward(0, 2, 3, 4, 0.5).payout());
        assertEquals(4, XPVaultEconomy.calculateReward(2, 0.5, 5, 2, 0).payout(), "growth below 1 counts as 1");
        assertEquals(Long.MAX_VALUE, XPVaultEconomy.calculateReward(1e300, 1e10, 100, 100, 0).payout());
        var state = new OnlineRewardState(UUID.randomUUID(), "A", 3, 0, 0, 1_000_000L);
        // The state's last value is 1,000,000 and the grace is 600,000. At 1,300,000 only 300,000
        // has passed, so the state is within grace; at 1,700,000, 700,000 has passed, so it is
        // not. A state whose value is 0 is never within grace.
        assertTrue(XPVaultEconomy.withinGrace(state, 1_300_000L, 600_000L));
        assertFalse(XPVaultEconomy.withinGrace(state, 1_700_000L, 600_000L));
        assertFalse(XPVaultEconomy.withinGrace(new OnlineRewardState(state.uuid(), "A", 3, 0, 0, 0), 1, 600_000L));
        // 1,300 gives 1,200 when the second argument is 1,200, and -5 gives 0 when the second
        // argument is 0.
        assertEquals(1_200, XPVaultEconomy.limitBalance(1_300, 1_200, 1_000));
        assertEquals(0, XPVaultEconomy.limitBalance(-5, 0, 1_000));
    }

    @Test void rewardNoticeModes() throws Exception {
        try (StandInRun server = start(FAST)) {
            // "silent" shows no reward notice even though several intervals pass.
            server.run("join Alice", "tick 20", "setting Alice xpvaulteconomy:client reward-notices silent", "sleep 2.4");
            assertFalse(server.run("hud Alice").contains("online reward"), "silent shows no notice");
            server.run("setting Alice xpvaulteconomy:client reward-notices summary", "sleep 1.3");
            assertFalse(server.run("hud Alice").contains("online reward"), "summary waits for its window");
            // Reads the number bonus-summary-total that the core keeps for Alice. A positive value
            // means summary mode has been adding the payouts up while showing nothing yet.
            var prefs = Vystorm.vystorm_core.CoreApi.api().orElseThrow().settings().prefs();
            assertTrue(prefs.number(org.bukkit.Bukkit.getPluginManager().getPlugin("XPVaultEconomy"),
                    org.bukkit.Bukkit.getPlayerExact("Alice"), "bonus-summary-total", 0) > 0, "summary adds the payouts up");
            // An unknown mode is refused, and the error lists the allowed modes.
            assertTrue(server.run("setting Alice xpvaulteconomy:client reward-notices loud")
                    .contains("Error: Choose each, summary or silent."));
            server.run("setting Alice xpvaulteconomy:client reward-notices each", "sleep 1.3");
            assertTrue(server.run("hud Alice").contains("online reward"), server.all());
        }
    }
}
