/*
 * Caches one BalanceRanking and rebuilds it on demand. request takes an account snapshot on the
 * calling thread and ranks it on the worker executor. The outcome goes back through the mainThread
 * executor to finish, which stores it and answers every queued callback. The building flag allows
 * only one rebuild at a time, and generation lets invalidate discard a rebuild already in flight.
 * The fields are unsynchronized and are shared by request, invalidate and finish.
 */
package local.xpeconomy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Builds and shares a wealth leaderboard without running it on the main thread. */
final class LeaderboardCache {
    private final Executor worker;
    private final Executor mainThread;
    private final LongSupplier clock;
    private final Consumer<RuntimeException> failures;
    private final List<Consumer<BalanceRanking>> waiting = new ArrayList<>();
    private BalanceRanking cached;
    private boolean building;
    private long generation;

    LeaderboardCache(Executor worker, Executor mainThread, LongSupplier clock, Consumer<RuntimeException> failures) {
        this.worker = worker;
        this.mainThread = mainThread;
        this.clock = clock;
        this.failures = failures;
    }

    /** Reuses a result younger than maxAgeMillis; concurrent callers share one rebuild. */
    void request(long maxAgeMillis, Supplier<Collection<StoredAccount>> snapshot,
                 Consumer<BalanceRanking> callback) {
        BalanceRanking current = cached;
        // Math.max turns a negative age limit into zero, so nothing is reused; e.g. created at
        // 1000, now 4000 and limit 5000 gives age 3000, which reuses the cached ranking.
        if (current != null && clock.getAsLong() - current.createdAtMillis() < Math.max(0, maxAgeMillis)) {
            callback.accept(current);
            return;
        }
        waiting.add(callback);
        // A build is already pending, and its finish will answer this queued callback.
        if (building) return;
        building = true;
        // Captured so that a result built before an invalidate can be recognised as stale.
        long requestedGeneration = generation;
        try {
            Collection<StoredAccount> accounts = snapshot.get();
            long createdAt = clock.getAsLong();
            worker.execute(() -> {
                BalanceRanking ranking = null;
                RuntimeException failure = null;
                try {
                    ranking = BalanceRanking.of(accounts, createdAt);
                } catch (RuntimeException exception) {
                    failure = exception;
                }
                BalanceRanking result = ranking;
                RuntimeException problem = failure;
                // A stale result is passed as null, so waiting callbacks get null and the cache is
                // left unchanged, while any failure is still reported.
                mainThread.execute(() -> finish(requestedGeneration == generation ? result : null, problem));
            });
        } catch (RuntimeException rejected) {
            // Covers a throwing snapshot or a rejecting worker executor; finish runs at once on
            // this thread and callbacks get null.
            finish(null, rejected);
        }
    }

    private void finish(BalanceRanking ranking, RuntimeException failure) {
        building = false;
        if (ranking != null) cached = ranking;
        if (failure != null) failures.accept(failure);
        // Copying before clearing lets a callback call request again without this loop seeing the
        // new entry.
        List<Consumer<BalanceRanking>> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (Consumer<BalanceRanking> callback : callbacks) callback.accept(ranking);
    }

    /** Drops the cached ranking; the result of a build already running is discarded when it finishes. */
    void invalidate() {
        generation++;
        cached = null;
    }

    BalanceRanking cached() {
        return cached;
    }
}
