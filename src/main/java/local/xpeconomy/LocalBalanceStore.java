/*
 * Translates between StoredAccount records and a YAML-backed State kept by the core
 * VersionedStore, with each account keyed by its UUID string. Load repairs bad entries instead of
 * failing, and save rebuilds the whole State from the given records.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.storage.VersionedStore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/** Uses the core VersionedStore for local YAML persistence of balances. */
final class LocalBalanceStore implements BalanceStore {
    static final String FOLDER = "data";
    static final String FILE = "balances.yml";
    static final int SCHEMA = 1;

    /**
     * TreeMap keeps the saved accounts ordered by UUID string.
     */
    static final class State { Map<String, Account> accounts = new TreeMap<>(); }
    static final class Account { String name = ""; long balance; boolean initialized = true; }

    private final VersionedStore<State> store;
    LocalBalanceStore(VersionedStore<State> store) { this.store = store; }

    static VersionedStore<State> open(JavaPlugin plugin, API core) throws Exception {
        return core.data().versioned().open(plugin, core, FOLDER, FILE, State.class, SCHEMA, Map.of(), State::new);
    }

    @Override public Map<UUID, StoredAccount> load() {
        Map<UUID, StoredAccount> result = new LinkedHashMap<>();
        State state = store.load();
        // A file whose accounts map is missing yields an empty result.
        if (state.accounts == null) return result;
        state.accounts.forEach((id, account) -> {
            if (account == null) return;
            try {
                // Keys that are not valid UUIDs throw IllegalArgumentException and are skipped
                // silently, as are null entries above.
                UUID uuid = UUID.fromString(id);
                // Null names become empty strings and negative balances are raised to zero, e.g.
                // -50 loads as 0.
                result.put(uuid, new StoredAccount(uuid, account.name == null ? "" : account.name,
                    Math.max(0L, account.balance), account.initialized));
            } catch (IllegalArgumentException ignored) {
            }
        });
        return result;
    }

    @Override public void save(Collection<StoredAccount> accounts) {
        State state = new State();
        for (StoredAccount stored : accounts) {
            Account account = new Account();
            account.name = stored.name() == null ? "" : stored.name();
            // Balances are written unchanged; clamping happens only on load.
            account.balance = stored.balance();
            account.initialized = stored.initialized();
            // If two records share a UUID, the later one overwrites the earlier.
            state.accounts.put(stored.uuid().toString(), account);
        }
        store.save(state);
    }

    /**
     * Reports the schema returned by the store itself rather than the SCHEMA constant.
     */
    @Override public String description() { return "local (" + FOLDER + "/" + FILE + ", schema " + store.schema() + ")"; }
}
