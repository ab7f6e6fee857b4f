package local.xpeconomy;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/** Durable persistence contract for account balances. */
interface BalanceStore extends AutoCloseable {

    /** Reads every durable account keyed by player uuid. */
    Map<UUID, StoredAccount> load() throws Exception;

    /** Saves the given accounts. */
    void save(Collection<StoredAccount> accounts) throws Exception;

    /** Human readable backend name. */
    String description();

    /**
     * Backends holding no resources need not override close.
     */
    @Override default void close() {}
}
