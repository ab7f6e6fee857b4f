/*
 * Builds an immutable snapshot of accounts ranked by balance, which can be looked up by 1-based
 * position, by UUID or by page. of() cleans and sorts the accounts and assigns ranks, and the
 * private constructor freezes the list and builds a UUID index. The static level helpers do not
 * use the snapshot: they turn a point count into a level by subtracting each level's cost in turn.
 */
package local.xpeconomy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Immutable, paginated balance rankings. */
final class BalanceRanking {

    record Entry(int rank, UUID uuid, String name, long balance) {}
    record Page(int page, int pages, List<Entry> entries, int total) {}

    /**
     * Highest balance first; ties fall to the case-insensitive name, then the UUID, so the same
     * accounts always sort the same way.
     */
    private static final Comparator<StoredAccount> ORDER = Comparator
            .comparingLong(StoredAccount::balance).reversed()
            .thenComparing(account -> account.name().toLowerCase(Locale.ROOT))
            .thenComparing(StoredAccount::uuid);

    private final List<Entry> entries;
    private final Map<UUID, Entry> byUuid;
    private final long createdAtMillis;

    private BalanceRanking(List<Entry> entries, long createdAtMillis) {
        this.entries = List.copyOf(entries);
        Map<UUID, Entry> index = new HashMap<>();
        // If two entries share a UUID, the later, lower-ranked one wins in the index.
        for (Entry entry : this.entries) index.put(entry.uuid(), entry);
        this.byUuid = Map.copyOf(index);
        this.createdAtMillis = createdAtMillis;
    }

    /** Builds a deterministic ranking snapshot; equal balances share a rank. */
    static BalanceRanking of(Collection<StoredAccount> accounts, long createdAtMillis) {
        List<StoredAccount> sorted = new ArrayList<>(accounts.size());
        for (StoredAccount account : accounts) {
            // Null accounts and accounts without a UUID are skipped; negative balances clamp to
            // zero, and names pass through displayName.
            if (account == null || account.uuid() == null) continue;
            sorted.add(new StoredAccount(
                    account.uuid(),
                    displayName(account),
                    Math.max(0L, account.balance()),
                    account.initialized()
            ));
        }
        sorted.sort(ORDER);

        List<Entry> ranked = new ArrayList<>(sorted.size());
        int rank = 0;
        // Balances are clamped to zero or more, so the first account never equals this start value
        // and gets rank 1. Rank jumps to index + 1 only on a new balance, so balances 50, 50, 30
        // rank 1, 1, 3.
        long previous = Long.MIN_VALUE;
        for (int index = 0; index < sorted.size(); index++) {
            StoredAccount account = sorted.get(index);
            if (account.balance() != previous) {
                previous = account.balance();
                rank = index + 1;
            }
            ranked.add(new Entry(rank, account.uuid(), account.name(), account.balance()));
        }
        return new BalanceRanking(ranked, createdAtMillis);
    }

    private static String displayName(StoredAccount account) {
        String name = account.name() == null ? "" : account.name().trim();
        // A null or blank name falls back to the first eight characters of the UUID string.
        return name.isEmpty() ? account.uuid().toString().substring(0, 8) : name;
    }

    int size() { return entries.size(); }
    long createdAtMillis() { return createdAtMillis; }

    static int pageCount(int total, int pageSize) {
        int size = Math.max(1, pageSize);
        // Ceiling division with a floor of one page: 25 entries at size 10 give 3 pages, and 0
        // entries still give 1.
        return Math.max(1, (Math.max(0, total) + size - 1) / size);
    }

    Page page(int requested, int pageSize) {
        int size = Math.max(1, pageSize);
        int pages = pageCount(entries.size(), size);
        // Out-of-range requests clamp: with 25 entries at size 10, page 9 becomes page 3, covering
        // entries 20 to 25, and an empty ranking returns page 1 with no entries.
        int page = Math.max(1, Math.min(pages, requested));
        int from = Math.min(entries.size(), (page - 1) * size);
        int to = Math.min(entries.size(), from + size);
        return new Page(page, pages, entries.subList(from, to), entries.size());
    }

    Entry at(int position) {
        // Positions are 1-based; anything outside the list returns null.
        if (position < 1 || position > entries.size()) return null;
        return entries.get(position - 1);
    }

    Optional<Entry> find(UUID uuid) {
        return Optional.ofNullable(uuid == null ? null : byUuid.get(uuid));
    }

    static int levelForPoints(long points) {
        return (int) levelProgress(points)[0];
    }

    /** Returns {level, points into level, points required for this level}. */
    static long[] levelProgress(long points) {
        // Negative points count as zero. For example, 20 points pay 7 for level 0 and 9 for level
        // 1, which leaves 4, below the cost of 11 for level 2, so the result is {2, 4, 11}.
        long remaining = Math.max(0L, points);
        int level = 0;
        while (true) {
            long cost = levelCost(level);
            if (remaining < cost) return new long[] {level, remaining, cost};
            remaining -= cost;
            level++;
        }
    }

    private static long levelCost(int level) {
        // The cost grows in three linear pieces, for example 37 at level 15, 42 at level 16 and
        // 121 at level 31. Every cost is at least 7, so the loop in levelProgress always ends.
        return level <= 15 ? 2L * level + 7L
                : level <= 30 ? 5L * level - 38L
                : 9L * level - 158L;
    }
}
