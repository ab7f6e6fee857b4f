/*
 * Writes changed accounts to a MySQL table in a single transaction, using the values loaded
 * earlier as a baseline. New accounts are inserted, and existing ones are updated only if the row
 * still matches the baseline. Any statement that touches other than exactly one row rolls back the
 * whole batch and throws.
 */
package local.xpeconomy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

final class MySqlBalanceWriter {
    private MySqlBalanceWriter() {}

    static void save(Connection connection, String table, Collection<StoredAccount> dirty,
            Map<UUID, StoredAccount> baseline) throws SQLException {
        if (dirty.isEmpty()) return;
        // The table name is pasted into the SQL inside backticks, so only letters, digits and
        // underscores are accepted; an empty batch returns before this check.
        if (!table.matches("[A-Za-z0-9_]+"))
            throw new IllegalArgumentException("Invalid balance table");
        connection.setAutoCommit(false);
        try {
            for (StoredAccount value : dirty) {
                StoredAccount old = baseline.get(value.uuid());
                // Updates only succeed while the row still holds the baseline values.
                String sql = old == null
                        ? "INSERT INTO `" + table + "` (player_name,balance,initialized,uuid) VALUES (?,?,?,?)"
                        : "UPDATE `" + table + "` SET player_name=?,balance=?,initialized=? "
                        + "WHERE uuid=? AND BINARY player_name=? AND balance=? AND initialized=?";
                try (var statement = connection.prepareStatement(sql)) {
                    // Parameters 1 to 4 sit in the same order in both statements, so one binding
                    // serves the insert and the update; a null name is stored as an empty string.
                    statement.setString(1, value.name() == null ? "" : value.name());
                    statement.setLong(2, value.balance());
                    statement.setBoolean(3, value.initialized());
                    statement.setString(4, value.uuid().toString());
                    if (old != null) {
                        statement.setString(5, old.name());
                        statement.setLong(6, old.balance());
                        statement.setBoolean(7, old.initialized());
                    }
                    if (statement.executeUpdate() != 1)
                        throw new SQLException("Balance conflict for " + value.uuid()
                                + "; transaction rolled back.");
                }
            }
            connection.commit();
        } catch (SQLException | RuntimeException failure) {
            try { connection.rollback(); }
            catch (SQLException rollback) { failure.addSuppressed(rollback); }
            throw failure;
        }
    }
}
