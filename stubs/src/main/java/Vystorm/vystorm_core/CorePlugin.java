/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import javax.sql.DataSource;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The core plug-in "vystorm_core". Its config.yml (plugins/vystorm_core/config.yml) holds the
 * shared database: database.shared.enabled, host, port, database, user, password.
 */
public final class CorePlugin extends JavaPlugin {
    private API api;

    @Override public void onEnable() {
        api = new API(this);
        CoreApi.set(api);
    }

    @Override public void onDisable() {
        api.web().server().stop();
        CoreApi.set(null);
    }

    /** The shared MariaDB data source, or empty when it is switched off or cannot connect. */
    Optional<DataSource> sharedDatabase() {
        FileConfiguration config = getConfig();
        if (!config.getBoolean("database.shared.enabled", false)) return Optional.empty();
        try {
            MariaDbDataSource source = new MariaDbDataSource("jdbc:mariadb://" + config.getString("database.shared.host", "127.0.0.1")
                    + ":" + config.getInt("database.shared.port", 3306) + "/" + config.getString("database.shared.database", "vystorm"));
            source.setUser(config.getString("database.shared.user", "vystorm"));
            source.setPassword(config.getString("database.shared.password", ""));
            try (Connection ignored = source.getConnection()) {
                return Optional.of(source);
            }
        } catch (SQLException e) {
            getLogger().warning("Shared database cannot connect: " + e.getMessage());
            return Optional.empty();
        }
    }
}
