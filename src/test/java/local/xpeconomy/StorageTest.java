/*
 * Tests the storage back ends: a shared MySQL table reached through the MariaDB JDBC driver, the
 * local files in the plug-in's data folder, the migration preview, and the order in which
 * concurrent transaction-history flushes reach disk. Servers run through StandInRun, while the
 * database is read and changed directly over JDBC to see what the plug-in stored and to alter rows
 * under it. Only the shared-store test needs the database and is skipped when it cannot be
 * reached. The last test drives TransactionHistory directly with a file writer that holds its
 * first write until the test releases it.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shared MySQL store on the MariaDB server that .ci/run starts, and the local yaml store. */
class StorageTest {
    /**
     * The host, port, database and login here match what configure writes for the plug-in, so the
     * test and the plug-in see the same tables.
     */
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/xpeco_test";
    @TempDir Path data;

    /**
     * Each call opens a new connection; every caller closes it with try-with-resources.
     */
    private static Connection database() throws SQLException { return DriverManager.getConnection(URL, "xpeco", "xpeco"); }

    /**
     * The plug-in's storage type is switched from yaml to mysql by a text replacement in its
     * config, and the core plug-in's config.yml is written with the shared switch and connection
     * settings; both callers pass port 3306.
     */
    private void configure(boolean shared, int port) throws Exception {
        StandInRun.config(data, "type: yaml=>type: mysql");
        Files.createDirectories(data.resolve("plugins/vystorm_core"));
        Files.writeString(data.resolve("plugins/vystorm_core/config.yml"), "database:\n  shared:\n    enabled: " + shared
                + "\n    host: 127.0.0.1\n    port: " + port + "\n    database: xpeco_test\n    user: xpeco\n    password: xpeco\n");
    }

    /** Ticks until the asynchronous shared-database start has finished one way or the other. */
    private static void awaitStart(StandInRun server) throws Exception {
        // The second condition ends the wait when the start fails, so a test that expects a
        // disabled plug-in still gets past this call.
        server.eventually(() -> server.all().contains("Vault economy registered") || server.all().contains("Disabling XPVaultEconomy"));
    }

    private static long stored(String name) throws SQLException {
        try (Connection c = database(); Statement s = c.createStatement();
             ResultSet rows = s.executeQuery("SELECT balance FROM xpeco_balances WHERE player_name = '" + name + "'")) {
            // A missing row gives -1, so a check such as stored == 300 stays false until the
            // plug-in has written the row.
            return rows.next() ? rows.getLong(1) : -1;
        }
    }

    /**
     * Any SQLException while opening counts as no database, which the shared-store test turns into
     * a skip.
     */
    private static boolean reachable() {
        try (Connection ignored = database()) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    @Test void sharedStoreCreatesWritesAndReadsBack() throws Exception {
        assumeTrue(reachable(), "MariaDB for the tests is not running (.ci/run starts it)");
        try (Connection c = database(); Statement s = c.createStatement()) {
            // Dropping both tables means the plug-in starts against an empty database and has to
            // create them itself.
            s.execute("DROP TABLE IF EXISTS xpeco_balances");
            s.execute("DROP TABLE IF EXISTS xpeco_schema_version");
        }
        configure(true, 3306);
        try (StandInRun server = new StandInRun(data, false)) {
            awaitStart(server);
            // The ticks give the plug-in time to write the batch; eventually then waits until the
            // row shows 300.
            server.run("join Alice", "xp Alice 300", "tick 200");
            assertTrue(server.eventually(() -> stored("Alice") == 300));
            assertTrue(server.run("/economy admin info").contains("xpeco_balances"));
            server.run("/economy admin give Alice 20", "tick 200");
            assertTrue(server.eventually(() -> stored("Alice") == 320));
            // A row changed behind the plug-in's back is not overwritten: the batch rolls back.
            try (Connection c = database(); Statement s = c.createStatement()) {
                s.executeUpdate("UPDATE xpeco_balances SET balance = 999 WHERE player_name = 'Alice'");
            }
            // The plug-in last wrote 320, but the row now holds 999, so adding 5 must end in a
            // logged conflict with the row left at 999 rather than 325.
            server.run("/economy admin give Alice 5", "tick 200");
            assertTrue(server.eventually(() -> server.all().contains("Balance conflict")), server.all());
            assertEquals(999, stored("Alice"));
        }
        try (Connection c = database(); Statement s = c.createStatement()) {
            // The row is set to 400 between runs; a new start must report 400, the value now in
            // the database, not 999 or 325.
            s.executeUpdate("UPDATE xpeco_balances SET balance = 400 WHERE player_name = 'Alice'");
        }
        try (StandInRun server = new StandInRun(data, false)) {
            awaitStart(server);
            assertTrue(server.run("vault getBalance Alice").contains("-> 400.0"));
        }
    }

    @Test void sharedDatabaseOffDisablesThePlugin() throws Exception {
        // The core's shared database is switched off while the plug-in still asks for mysql, so
        // this test does not need the database to be running.
        configure(false, 3306);
        try (StandInRun server = new StandInRun(data, false)) {
            awaitStart(server);
            assertTrue(server.all().contains("shared database is not available"), server.all());
            assertFalse(Bukkit.getPluginManager().getPlugin("XPVaultEconomy").isEnabled());
        }
    }

    @Test void aCorruptWalletFileStopsTheStart() throws Exception {
        Files.createDirectories(data.resolve("plugins/XPVaultEconomy/data"));
        // Unclosed braces cannot be parsed, and the start must stop with the plug-in left
        // disabled.
        Files.writeString(data.resolve("plugins/XPVaultEconomy/data/balances.yml"), "{ not json");
        try (StandInRun server = new StandInRun(data, false)) {
            assertTrue(server.all().contains("Storage could not be started"), server.all());
            assertFalse(Bukkit.getPluginManager().getPlugin("XPVaultEconomy").isEnabled());
        }
    }

    @Test void migrationPreviewWritesVerifiedBackups() throws Exception {
        Path folder = data.resolve("plugins/XPVaultEconomy");
        Files.createDirectories(folder);
        // The source file sits in the plug-in folder root, not in data/, and holds two accounts:
        // 40 + 2 = 42 XP.
        Files.writeString(folder.resolve("balances.yml"),
                "accounts:\n  11111111-1111-1111-1111-111111111111:\n    balance: 40\n  22222222-2222-2222-2222-222222222222:\n    balance: 2\n");
        try (StandInRun server = new StandInRun(data, false)) {
            // Alice's 10 XP in the current store is the other count the preview must print, next
            // to the two accounts with 42 XP.
            server.run("join Alice", "xp Alice 10", "tick 20", "/economy admin migration");
            server.eventually(() -> server.all().contains("backup written"));
            assertTrue(server.all().contains("2 accounts with 42 XP"), server.all());
            assertTrue(server.all().contains("1 accounts with 10 XP"), server.all());
        }
        try (var backups = Files.list(folder.resolve("migration-backups"))) {
            // The preview must leave exactly two files in migration-backups.
            assertEquals(2, backups.count());
        }
    }

    @Test void repairedLedgerIsLoadedAgainOnReload() throws Exception {
        Path banks = data.resolve("plugins/XPVaultEconomy/data/banks.json");
        try (StandInRun server = new StandInRun(data, false)) {
            // Creates the bank Castle with 100 XP so that stop writes it to banks.json.
            server.run("join Alice", "xp Alice 500", "tick 20", "Alice /economy bank create Castle",
                    "Alice /economy bank deposit Castle 100", "stop");
        }
        String good = Files.readString(banks);
        // The saved ledger is kept aside and the file replaced with text that cannot be parsed, so
        // the next start loads a broken ledger.
        Files.writeString(banks, "{broken");
        try (StandInRun server = new StandInRun(data, false)) {
            server.run("join Alice", "tick 20");
            // With the ledger unreadable, bank commands report that it cannot be saved.
            assertTrue(server.run("Alice /economy bank info Castle").contains("cannot be saved"));
            Files.writeString(banks, good);
            // Writing the good text back and reloading brings Castle's 100 XP back without a
            // restart.
            server.run("/economy admin reload");
            assertTrue(server.run("Alice /economy bank info Castle").contains("Castle holds 100 XP."));
        }
    }

    @Test void anOlderJournalFlushNeverLandsAfterANewerOne() throws Exception {
        Path file = data.resolve("history.json");
        CountDownLatch writing = new CountDownLatch(1), release = new CountDownLatch(1);
        // Only the first write waits: it counts the latch down to zero, so every later write goes
        // straight to disk.
        AtomicFilesInterface files = new AtomicFilesInterface() {
            @Override public void write(Path path, byte[] bytes) throws IOException {
                if (writing.getCount() > 0) {
                    writing.countDown();
                    try { release.await(); } catch (InterruptedException e) { throw new IOException(e); }
                }
                Files.write(path, bytes);
            }
        };
        TransactionHistory history = new TransactionHistory(file, files);
        UUID alice = UUID.randomUUID();
        Runnable flush = () -> { try { history.flush(); } catch (IOException e) { throw new UncheckedIOException(e); } };
        history.record(UUID.randomUUID(), alice, null, "credit", 0, 10);
        // The older flush starts with a single record and stops inside its write until release.
        Thread older = new Thread(flush);
        older.start();
        // Waits until the older flush is inside the held write before the second record is added.
        writing.await();
        history.record(UUID.randomUUID(), alice, null, "credit", 10, 20);
        Thread newer = new Thread(flush);
        newer.start();
        while (newer.isAlive() && newer.getState() != Thread.State.BLOCKED) Thread.sleep(5);
        release.countDown();
        older.join();
        newer.join();
        // A new TransactionHistory reads the file afresh; two records for Alice means the write
        // that landed last held both, so the one-record write did not overwrite it.
        assertEquals(2, new TransactionHistory(file, files).recent(alice, 10).size());
    }
}
