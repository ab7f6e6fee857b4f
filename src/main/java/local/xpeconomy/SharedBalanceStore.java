/*
 * Stores account balances in a MySQL table, created through a versioned schema migrator when the
 * store is opened. load reads every row and keeps it as a baseline, and save writes only accounts
 * that differ from that baseline before updating it, so without a prior load every account counts
 * as changed. The writes themselves go to MySqlBalanceWriter with the connection, table and
 * baseline.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.database.SchemaMigrator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

final class SharedBalanceStore implements BalanceStore {
    private final DataSource dataSource; private final String table;
    /**
     * Last known stored form of each account; load replaces it wholesale and save updates entries
     * after a successful write.
     */
    private final Map<UUID, StoredAccount> baseline = new LinkedHashMap<>();
    private SharedBalanceStore(DataSource dataSource, String table) { this.dataSource = dataSource; this.table = table; }
    /**
     * The migration runs first, so if it throws, no store is returned.
     */
    static SharedBalanceStore open(DataSource dataSource, String prefix, String table) throws SQLException { migrator(prefix, table).migrate(dataSource); return new SharedBalanceStore(dataSource, table); }
    /**
     * The table name is spliced into the statement inside backticks; step 1 creates the table only
     * if it is absent.
     */
    static SchemaMigrator migrator(String prefix, String table) {
        return new SchemaMigrator(prefix)
                .step(1, new String[]{"CREATE TABLE IF NOT EXISTS `" + table + "` (`uuid` CHAR(36) NOT NULL PRIMARY KEY,"
                        + "`player_name` VARCHAR(64) NOT NULL,`balance` BIGINT NOT NULL,"
                        + "`initialized` BOOLEAN NOT NULL DEFAULT TRUE,"
                        + "`updated_at` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"});
    }

    @Override public synchronized Map<UUID, StoredAccount> load() throws SQLException {
        Map<UUID, StoredAccount> result = new LinkedHashMap<>();
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT `uuid`, `player_name`, `balance`, `initialized` FROM `" + table + "`"); ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                // Rows whose uuid does not parse are skipped, and negative balances are read as
                // zero.
                try {
                    var uuid = UUID.fromString(rows.getString("uuid"));
                    result.put(uuid, new StoredAccount(uuid, rows.getString("player_name"), Math.max(0L, rows.getLong("balance")), rows.getBoolean("initialized")));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        // The baseline is reset to exactly what was read, dropping entries for rows that no longer
        // exist.
        baseline.clear(); baseline.putAll(result); return result;
    }

    @Override public synchronized void save(Collection<StoredAccount> accounts) throws SQLException {
        // Accounts are compared with equals; one missing from the baseline always counts as dirty.
        List<StoredAccount> dirty = accounts.stream().filter(account -> !account.equals(baseline.get(account.uuid()))).toList();
        if (dirty.isEmpty()) return;
        try (Connection connection = dataSource.getConnection()) {
            MySqlBalanceWriter.save(connection, table, dirty, baseline);
            // The baseline is updated only after the writer returns, so when it throws the same
            // accounts stay dirty and are written again on the next save.
            dirty.forEach(account -> baseline.put(account.uuid(), account));
            // Leaves the connection in auto-commit mode when it closes, whatever mode the writer
            // left it in.
            connection.setAutoCommit(true);
        }
    }
    String table() { return table; }
    @Override public String description() { return "MySQL (Core shared database, table " + table + ")"; }
}
