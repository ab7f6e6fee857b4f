package local.xpeconomy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tracks balance bookings that are not yet durable. Replaying them is
 * idempotent because a booking is applied only when the stored balance still
 * equals the intent's `before` value.
 */
final class PendingBookings {
    /**
     * Upper bound on kept intents. with() drops the oldest beyond it.
     */
    static final int MAX = 10_000;

    record Intent(UUID account, long before, long after, long seq, long revision) {
        /**
         * before == after is rejected because it would change nothing.
         */
        boolean valid() { return account != null && before >= 0 && after >= 0 && before != after; }
    }

    private final List<Intent> intents = new ArrayList<>();
    PendingBookings() {}
    PendingBookings(Collection<Intent> loaded) { intents.addAll(loaded); }

    List<Intent> list() { return List.copyOf(intents); }
    boolean isEmpty() { return intents.isEmpty(); }

    /** Returns the current intents plus the valid added ones, dropping the oldest beyond 10,000. */
    List<Intent> with(Collection<Intent> added) {
        List<Intent> next = new ArrayList<>(intents);
        if (added != null) for (Intent intent : added) if (intent != null && intent.valid()) next.add(intent);
        while (next.size() > MAX) next.removeFirst();
        return next;
    }

    /** Returns the intents with a revision newer than the saved one. */
    List<Intent> after(long savedRevision) {
        return intents.stream().filter(i -> i.revision() > savedRevision).toList();
    }

    void replace(Collection<Intent> next) {
        intents.clear();
        intents.addAll(next);
    }

    /** Stamps every intent with the given revision, keeping its sequence number. */
    void rebase(long revision) {
        intents.replaceAll(i -> new Intent(i.account(), i.before(), i.after(), i.seq(), revision));
    }

    /** Applies all matching bookings in sequence order and returns the changed balances. */
    static Map<UUID, Long> replay(Collection<Intent> intents, Map<UUID, Long> balances) {
        List<Intent> ordered = new ArrayList<>(intents);
        ordered.sort(Comparator.comparingLong(Intent::seq));
        Map<UUID, Long> current = new HashMap<>(balances), changed = new LinkedHashMap<>();
        for (Intent intent : ordered) {
            if (intent == null || !intent.valid()) continue;
            Long saved = current.get(intent.account());
            // saved is unboxed here, so the values are compared, not references.
            if (saved == null || saved != intent.before()) continue;
            current.put(intent.account(), intent.after());
            changed.put(intent.account(), intent.after());
        }
        // An account that ends where it began, such as 100→150→100, is not reported.
        changed.entrySet().removeIf(e -> e.getValue().equals(balances.get(e.getKey())));
        return changed;
    }
}
