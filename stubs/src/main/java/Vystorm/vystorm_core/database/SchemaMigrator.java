/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import javax.sql.DataSource;

/** Runs each step above the version recorded in its own table, once, and records the new version. */
public final class SchemaMigrator {
    private final String prefix;
    private final Map<Integer, String[]> steps = new TreeMap<>();

    public SchemaMigrator(String prefix) { this.prefix = prefix; }

    public SchemaMigrator step(int version, String[] statements) {
        steps.put(version, statements);
        return this;
    }

    public void migrate(DataSource source) throws SQLException {
        String table = prefix + "_schema_version";
        try (Connection connection = source.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (version INT NOT NULL)");
            }
            int current = 0;
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT MAX(version) FROM " + table)) {
                if (rows.next()) current = rows.getInt(1);
            }
            for (Map.Entry<Integer, String[]> step : steps.entrySet()) {
                if (step.getKey() <= current) continue;
                try (Statement statement = connection.createStatement()) {
                    for (String sql : step.getValue()) statement.execute(sql);
                }
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " (version) VALUES (?)")) {
                    insert.setInt(1, step.getKey());
                    insert.executeUpdate();
                }
            }
        }
    }
}
