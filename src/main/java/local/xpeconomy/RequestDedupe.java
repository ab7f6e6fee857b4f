/*
 * Runs a task at most once per player and request id within a time window, and hands repeated
 * callers with the same id the first run's result. run claims the key with putIfAbsent on a shared
 * concurrent map. The winner passes a wrapped task to the caller's executor, and that wrapper
 * completes a future. Losers block on that future for up to waitMillis. Each call first drops
 * entries older than ttlMillis and evicts the oldest when the map is full. A null id bypasses the
 * guard.
 */
package local.xpeconomy;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/** In-memory guard that runs a player's request id once and shares its result with duplicates. */
final class RequestDedupe {
    /**
     * The pattern allows 8 to 64 letters, digits, underscores or hyphens; run does not check it
     * itself.
     */
    static final java.util.regex.Pattern ID = java.util.regex.Pattern.compile("[A-Za-z0-9_-]{8,64}");
    /**
     * createdAt differences are compared with ttlMillis, so the clock must tick in milliseconds.
     */
    private record Entry(CompletableFuture<Object> result, long createdAt) {}
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final long ttlMillis;
    private final int maxEntries;
    private final long waitMillis;
    private final LongSupplier clock;

    RequestDedupe(long ttlMillis, int maxEntries, long waitMillis, LongSupplier clock) {
        this.ttlMillis = ttlMillis;
        // At least 1, so prune can always make room for the incoming entry.
        this.maxEntries = Math.max(1, maxEntries);
        this.waitMillis = waitMillis;
        this.clock = clock;
    }

    static boolean validId(String id) { return id != null && ID.matcher(id).matches(); }

    <T> T run(UUID player, String requestId, java.util.function.Function<Callable<T>, T> executor, Callable<T> task) {
        if (requestId == null) return executor.apply(task);
        long now = clock.getAsLong();
        prune(now);
        // Including the player keeps the same id from different players apart.
        String key = player + "/" + requestId;
        CompletableFuture<Object> mine = new CompletableFuture<>();
        Entry entry = new Entry(mine, now);
        Entry existing = entries.putIfAbsent(key, entry);
        // A duplicate gets the same value, or the same failure rethrown, without running the task.
        if (existing != null) return (T) await(existing.result());
        // Tells an executor that failed before running the task apart from a task that ran and
        // threw.
        AtomicBoolean started = new AtomicBoolean();
        Callable<T> wrapped = () -> {
            started.set(true);
            try {
                T value = task.call();
                mine.complete(value);
                return value;
            } catch (Exception | Error problem) {
                mine.completeExceptionally(problem);
                // The future fails before the rethrow, so waiters see the failure. The entry stays
                // until the TTL expires, so retries with this id get the same failure.
                throw problem;
            }
        };
        try {
            return executor.apply(wrapped);
        } catch (RuntimeException | Error failure) {
            // A rejected enqueue must not leave future duplicates stuck behind a
            // ghost in-flight entry that will never run.
            if (!started.get()) {
                // The two-argument remove deletes the key only while it still maps to this entry,
                // leaving any newer entry under the same key intact.
                entries.remove(key, entry);
                mine.completeExceptionally(failure);
            }
            throw failure;
        }
    }

    private Object await(CompletableFuture<Object> result) {
        try {
            return result.get(waitMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException failure) {
            // Unchecked causes are rethrown as they are; checked ones are wrapped.
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failure.getCause());
        } catch (TimeoutException busy) {
            throw new DuplicateBusyException();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that get cleared.
            Thread.currentThread().interrupt();
            throw new DuplicateBusyException();
        }
    }

    private void prune(long now) {
        entries.values().removeIf(entry -> now - entry.createdAt() > ttlMillis);
        // The +1 reserves room for the entry about to be added: with maxEntries 3 and 3 live
        // entries, excess is 1, so the oldest goes, even if still running.
        int excess = entries.size() - maxEntries + 1;
        if (excess <= 0) return;
        entries.entrySet().stream()
                .sorted(java.util.Comparator.comparingLong(e -> e.getValue().createdAt()))
                .limit(excess).map(Map.Entry::getKey).toList().forEach(entries::remove);
    }

    int size() { return entries.size(); }

    static final class DuplicateBusyException extends RuntimeException {
        /**
         * Suppression and the stack trace are disabled, which makes this cheap to throw on every
         * busy duplicate.
         */
        DuplicateBusyException() { super("duplicate request still running", null, false, false); }
    }
}
