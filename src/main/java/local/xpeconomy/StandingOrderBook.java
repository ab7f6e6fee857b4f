/*
 * Keeps a persistent book of recurring payments from one player UUID to another, with the failure
 * counters and offline-payer notices that go with them. Every change builds a copied State, writes
 * it whole as JSON through the Writer and only then swaps it in, so a failed write leaves memory
 * as it was. runDue drives each tick: due lists the orders, claim advances and saves each slot
 * before Payment.pay runs, and settle records the result by burning a run, counting a failure,
 * possibly pausing, or folding a notice for an offline payer. Staged booking intents ride along
 * with the next saved generation into the pending list, and acknowledge drops them once a journal
 * revision covers them. A file that fails any check on load leaves the book empty and unreadable,
 * so every write path refuses.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scheduled payments: the payer authorises a recurring pay-out once and the
 * book tracks when each instalment is due. Persisted as one JSON file.
 *
 * <p>Semantics:</p>
 * <ul>
 *   <li>A failed instalment is retried at the <b>next normal slot</b> and never
 *       backfilled.</li>
 *   <li>Enough failures in a row <b>pause</b> the order; resuming does not
 *       back-pay missed slots.</li>
 *   <li>Downtime never replays: after a shutdown the order sleeps until its
 *       next future slot.</li>
 *   <li>Editing the amount, the recipient or the interval is allowed.</li>
 * </ul>
 *
 * <p>The class is pure bookkeeping: it is fed a clock and a {@link Payment}
 * deciding the outcome.</p>
 */
final class StandingOrderBook {

    /** Maximum number of orders in the book. */
    static final int CAPACITY = 5_000;
    /** Schedules shorter than this are refused. */
    static final long MINUTE = 60_000L;
    /** Longest allowed interval: one year. */
    static final long MAX_INTERVAL = 365L * 86_400_000L;
    /**
     * One to four digits followed by a single unit letter; the whole trimmed, lowercased input
     * must match, so "30d" passes but "30 d" and "10000m" do not.
     */
    private static final Pattern INTERVAL = Pattern.compile("(\\d{1,4})([mhdtw])");

    /**
     * One standing order. {@code runsLeft} counts the remaining payouts
     * (-1 = unlimited); {@code nextDue} is when the next one becomes due.
     */
    record Order(int id, UUID payer, UUID payee, long amount, long intervalMillis,
                 int runsLeft, long nextDue, boolean paused, int failures,
                 String lastError, long created) {
        /**
         * Keeps the identity and terms fields and replaces only the scheduling state; edit builds
         * a fresh Order instead because it changes payee, amount and interval.
         */
        Order next(long due, int runs, boolean pause, int fails, String error) {
            return new Order(id, payer, payee, amount, intervalMillis, runs, due, pause, fails, error, created);
        }
    }

    /** What a due instalment did. */
    record Outcome(Order order, String error, boolean finished, boolean paused) {}

    /** Moves one instalment; no error = paid. */
    interface Payment {
        /**
         * Returns null on success, or an error text that settle stores as lastError and counts as
         * a failure.
         */
        String pay(Order order);
    }

    /** Saves a generation; its failure must reach the caller as an exception. */
    interface Writer {
        /**
         * Called with the whole serialized state for every save; if it throws, save leaves the
         * in-memory state and the staged intents untouched.
         */
        void write(Path path, byte[] bytes) throws IOException;
    }

    /**
     * Bound directly by Gson, so its field names are the JSON keys; changes are made on a copy()
     * and installed by save.
     */
    private static final class State {
        /**
         * Keyed by payer, so each payer has at most one aggregated notice.
         */
        Map<UUID, Missed> missed = new HashMap<>();
        /**
         * The constructor refuses any file whose schema is not 1.
         */
        int schema = 1;
        /**
         * Only ever incremented, and every loaded order must lie below it, so ids of cancelled
         * orders are never handed out again.
         */
        int nextId = 1;
        List<Order> orders = new ArrayList<>();
        /** Unconfirmed bookings, folded in automatically by every later save. */
        List<PendingBookings.Intent> pending = new ArrayList<>();
    }

    private static final Gson GSON = new Gson();
    private final Path file;
    private final Writer writer;
    /**
     * Replaced by save once a write has succeeded, and by rebase in memory only.
     */
    private State state = new State();
    private List<PendingBookings.Intent> staged = new ArrayList<>();
    /**
     * Set to false by a failed load; every path that calls requireReady then throws "storage".
     */
    private boolean readable = true;

    StandingOrderBook(Path file, AtomicFilesInterface files) {
        // The cast selects the Writer constructor; the parent directory is created before each
        // write, so a path in a folder that does not exist yet still works.
        this(file, (Writer) (path, bytes) -> {
            Files.createDirectories(path.getParent());
            files.write(path, bytes);
        });
    }

    StandingOrderBook(Path file, Writer writer) {
        this.file = file;
        this.writer = writer;
        // No file yet means an empty book that is still writable.
        if (!Files.exists(file)) {
            return;
        }
        try {
            // Files over 8 MiB are refused before their contents are read into memory.
            if (Files.size(file) > 8L * 1024 * 1024) {
                throw new IOException("oversize");
            }
            JsonElement root = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8));
            // The version is checked on the raw tree before binding, so a file without a "schema"
            // key is refused rather than accepted.
            if (!root.isJsonObject() || !root.getAsJsonObject().has("schema")
                    || root.getAsJsonObject().get("schema").getAsInt() != 1) {
                throw new IOException("schema");
            }
            State loaded = GSON.fromJson(root, State.class);
            // A missing orders list binds as null and is refused here; the capacity and nextId
            // bounds match what create enforces.
            if (loaded == null || loaded.orders == null || loaded.orders.size() > CAPACITY || loaded.nextId < 1) {
                throw new IOException("schema");
            }
            Set<Integer> ids = new HashSet<>();
            for (Order o : loaded.orders) {
                // Each order must meet the same limits create enforces, plus a unique id below
                // nextId; with nextId 4, the ids 1, 3, 3 fail on the duplicate 3.
                if (o == null || o.payer() == null || o.payee() == null || o.payer().equals(o.payee())
                        || o.amount() <= 0 || o.amount() > Integer.MAX_VALUE
                        || o.intervalMillis() < MINUTE || o.intervalMillis() > MAX_INTERVAL
                        || o.runsLeft() < -1 || o.runsLeft() == 0 || o.failures() < 0
                        || o.id() < 1 || o.id() >= loaded.nextId || !ids.add(o.id())) {
                    throw new IOException("order");
                }
            }
            // A missing pending list is tolerated as empty, unlike a missing orders list or notice
            // map.
            if (loaded.pending == null) {
                loaded.pending = new ArrayList<>();
            }
            if (loaded.pending.size() > PendingBookings.MAX
                    || loaded.pending.stream().anyMatch(i -> i == null || !i.valid())) {
                throw new IOException("pending");
            }
            // Notices must look like ones settle builds: count at least 1, pauses between 0 and
            // count, firstDue not after lastDue.
            if (loaded.missed == null || loaded.missed.values().stream()
                    .anyMatch(m -> m == null || m.count() < 1L || m.pauses() < 0L || m.pauses() > m.count()
                    || m.firstDue() > m.lastDue())) {
                throw new IOException("notices");
            }
            // Both lists are kept as fresh ArrayLists owned by the book.
            loaded.pending = new ArrayList<>(loaded.pending);
            loaded.orders = new ArrayList<>(loaded.orders);
            state = loaded;
        } catch (IOException | RuntimeException failure) {
            // Empty and read-only: an order must never be fabricated from a
            // defective file.
            state = new State();
            // RuntimeException is caught as well, so Gson parse errors or a non-numeric schema
            // also end here.
            readable = false;
        }
    }

    /**
     * Parses an interval such as {@code 30d}, {@code 6h}, {@code 90m},
     * {@code 2w} ({@code t} = days). Null = malformed or outside
     * {@code [minimum, one year]}.
     */
    static Long parseInterval(String text, long minimum) {
        if (text == null) {
            return null;
        }
        Matcher m = INTERVAL.matcher(
                text.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            return null;
        }
        // The pattern leaves "w" as the only letter reaching the default branch.
        long unit = switch (m.group(2)) {
            case "m" -> MINUTE;
            case "h" -> 3_600_000L;
            case "d", "t" -> 86_400_000L;
            default -> 604_800_000L;
        };
        // At most 9999 weeks, which fits easily in a long before the range check.
        long value = Long.parseLong(m.group(1)) * unit;
        // A minimum below one minute still enforces MINUTE; "0m" gives null, "52w" passes, and
        // "53w" is 32,054,400,000 ms, above the 31,536,000,000 ms year, so null.
        return value < Math.max(MINUTE, minimum) || value > MAX_INTERVAL ? null : value;
    }

    /** Renders an interval back as a compact duration for list lines. */
    static String formatInterval(long millis) {
        // Sub-minute remainders are truncated and the largest unit that divides evenly wins:
        // 10,080 minutes gives "1w", 2,880 gives "2d", 90 gives "90m"; "t" is never produced.
        long minutes = millis / MINUTE;
        if (minutes % (60 * 24 * 7) == 0) {
            return (minutes / (60 * 24 * 7)) + "w";
        }
        if (minutes % (60 * 24) == 0) {
            return (minutes / (60 * 24)) + "d";
        }
        if (minutes % 60 == 0) {
            return (minutes / 60) + "h";
        }
        return minutes + "m";
    }

    /**
     * Parses an optional run count: empty or 0 means infinite (stored as -1),
     * otherwise an integer up to 1000. Null = not a clean number.
     */
    static Integer parseRuns(String text) {
        // Null or blank input means unlimited, the -1 stored in runsLeft.
        if (text == null || text.isBlank()) {
            return -1;
        }
        // Signs, decimals and five or more digits are refused; "0000" passes and becomes
        // unlimited.
        if (!text.trim().matches("\\d{1,4}")) {
            return null;
        }
        int runs = Integer.parseInt(text.trim());
        // For example "1500" gives null, while "1000" is accepted.
        if (runs > 1_000) {
            return null;
        }
        return runs == 0 ? -1 : runs;
    }

    /** The slot after {@code due}, or {@code now + interval} if that one has already passed. */
    static long following(long due, long interval, long now) {
        // Saturates at Long.MAX_VALUE instead of overflowing.
        long next = due > Long.MAX_VALUE - interval ? Long.MAX_VALUE : due + interval;
        // With due 1000, interval 600 and now 5000, 1600 has passed, so the result is 5600 and
        // missed slots are skipped; with now 1200 it stays 1600.
        return next <= now ? now + interval : next;
    }

    synchronized boolean readable() {
        return readable;
    }

    synchronized int size() {
        return state.orders.size();
    }

    synchronized Optional<Order> get(int id) {
        return state.orders.stream().filter(o -> o.id() == id).findFirst();
    }

    /**
     * Sorted by id into an unmodifiable list, so callers see a stable order.
     */
    synchronized List<Order> of(UUID payer) {
        return state.orders.stream().filter(o -> o.payer().equals(payer))
                .sorted(Comparator.comparingInt(Order::id)).toList();
    }

    /** Every order that pays {@code payee}, by id. */
    synchronized List<Order> toPayee(UUID payee) {
        return state.orders.stream().filter(o -> o.payee().equals(payee))
                .sorted(Comparator.comparingInt(Order::id)).toList();
    }

    /** Every due, active order in due order — oldest debts settle first. */
    synchronized List<Order> due(long now) {
        // Paused orders are left out however far they are overdue.
        return state.orders.stream()
                .filter(o -> !o.paused() && o.nextDue() <= now)
                .sorted(Comparator.comparingLong(Order::nextDue))
                .toList();
    }

    /** Creates a new order. {@code runs == -1} = infinite. */
    synchronized Order create(UUID payer, UUID payee, long amount, long interval,
                              int runs, long firstDue, long now, int maxPerPlayer)
            throws IOException {
        // Refuses when the file could not be loaded.
        requireReady();
        if (payer.equals(payee)) {
            throw new IOException("self");
        }
        if (amount <= 0 || amount > Integer.MAX_VALUE || interval < MINUTE
                || interval > MAX_INTERVAL || runs == 0 || runs < -1) {
            throw new IOException("invalid");
        }
        // A negative maxPerPlayer counts as 0, which refuses every new order for that payer.
        if (state.orders.size() >= CAPACITY || of(payer).size() >= Math.max(0, maxPerPlayer)) {
            throw new IOException("capacity");
        }
        // The id is incremented on the copy, so a failed save consumes no id.
        State next = copy();
        // firstDue is taken as given, so it may already lie in the past and be due on the next
        // tick.
        Order order = new Order(next.nextId++, payer, payee, amount, interval,
                runs, firstDue, false, 0, null, now);
        next.orders.add(order);
        save(next);
        return order;
    }

    /**
     * Changes the payee, amount and interval of an order; the remaining runs and
     * the schedule are kept. Fails unless the order still equals {@code expected}.
     */
    synchronized Order edit(Order expected, UUID payer, UUID payee, long amount, long interval)
            throws IOException {
        // Passing admin false means only the payer can edit.
        Order current = owned(payer, expected.id(), false);
        // The caller's snapshot must equal the current record in every field, so a claim or settle
        // saved in between makes the edit fail.
        if (!current.equals(expected) || payer.equals(payee)
                || amount <= 0 || amount > Integer.MAX_VALUE
                || interval < MINUTE || interval > MAX_INTERVAL) {
            throw new IOException("invalid");
        }
        return replace(new Order(current.id(), payer, payee, amount, interval,
                current.runsLeft(), current.nextDue(), current.paused(),
                current.failures(), current.lastError(), current.created()));
    }

    /** Cancels an order (the payer and an operator may). */
    synchronized Order cancel(UUID payer, int id, boolean admin) throws IOException {
        // The returned order is the record as it was before removal.
        Order order = owned(payer, id, admin);
        State next = copy();
        next.orders.removeIf(o -> o.id() == id);
        save(next);
        return order;
    }

    /** Pauses or resumes an order; resuming clears the failure counter. */
    synchronized Order pause(UUID payer, int id, boolean paused, boolean admin, long now)
            throws IOException {
        Order order = owned(payer, id, admin);
        // Pausing keeps nextDue; resuming an overdue order moves it to the next future slot, so
        // with nextDue 1000, interval 600 and now 5000 it resumes at 5600 with no back-pay.
        long next = paused ? order.nextDue()
                : (order.nextDue() <= now ? following(order.nextDue(), order.intervalMillis(), now)
                : order.nextDue());
        // Resuming clears the failure streak and lastError; pausing keeps them for display.
        return replace(order.next(next, order.runsLeft(), paused, paused ? order.failures() : 0,
                paused ? order.lastError() : null));
    }

    /** After downtime no slot is back-paid: they all move to the next future one. */
    synchronized void skipDowntime(long now) throws IOException {
        requireReady();
        // Nothing overdue means no write at all.
        if (due(now).isEmpty()) {
            return;
        }
        State next = copy();
        // Only active overdue orders move; runs and failure counters are kept.
        next.orders.replaceAll(o -> !o.paused() && o.nextDue() <= now
                ? o.next(following(o.nextDue(), o.intervalMillis(), now), o.runsLeft(), false,
                o.failures(), o.lastError()) : o);
        save(next);
    }

    /**
     * Advances and saves the schedule BEFORE payment, so the same slot is never
     * paid twice. Returns the order as it was before the advance.
     */
    synchronized Order claim(int id, long now) throws IOException {
        requireReady();
        Order order = get(id).orElseThrow(() -> new IOException("unknown"));
        // After a claim nextDue lies beyond now, so a second claim of the same slot in the same
        // tick is refused like an unknown id.
        if (order.paused() || order.nextDue() > now) {
            throw new IOException("unknown");
        }
        // The advanced slot is saved before any money moves; a later failure to settle cannot
        // cause the slot to be paid again.
        replace(order.next(following(order.nextDue(), order.intervalMillis(), now),
                order.runsLeft(), false, order.failures(), order.lastError()));
        // Returns the pre-advance order, so Payment and the offline notice see the slot being
        // paid.
        return order;
    }

    /**
     * Records the outcome of an instalment (the schedule was already
     * advanced by {@link #claim}): success burns one run and clears the
     * failure streak, failure counts and may pause. An order whose last run
     * was paid is returned as finished and removed from the book.
     */
    synchronized Outcome settle(int id, String error, int pauseAfter) throws IOException {
        return settle(id, error, pauseAfter, false, 0L);
    }

    /** Outcome plus, when a payer was offline, their missed-payment notice, in one save. */
    private synchronized Outcome settle(int id, String error, int pauseAfter,
                                        boolean offline, long due) throws IOException {
        requireReady();
        Order order = get(id).orElseThrow(() -> new IOException("unknown"));
        if (error == null) {
            // runsLeft 3 becomes 2, 1 becomes 0 and finishes the order, and -1 stays unlimited.
            int runs = order.runsLeft() < 0 ? -1 : order.runsLeft() - 1;
            if (runs == 0) {
                State next = copy();
                next.orders.removeIf(o -> o.id() == id);
                save(next);
                return new Outcome(order, null, true, false);
            }
            // nextDue here is the slot claim already advanced to.
            return new Outcome(replace(order.next(order.nextDue(), runs, order.paused(), 0, null)),
                    null, false, false);
        }
        int failures = order.failures() + 1;
        // pauseAfter of 0 or less disables pausing; with 3, the third failure in a row pauses.
        boolean pause = pauseAfter > 0 && failures >= pauseAfter;
        Order updated = order.next(order.nextDue(), order.runsLeft(), pause || order.paused(), failures, error);
        State next = copy();
        next.orders.replaceAll(o -> o.id() == id ? updated : o);
        if (offline) {
            // Folded into the SAME generation as the settlement: the failure
            // and its notice are saved together or not at all.
            Missed old = next.missed.get(order.payer());
            // An old notice of count 2 covering 100 to 200, plus a paused failure due at 300,
            // becomes count 3, 100 to 300, pauses 1.
            next.missed.put(order.payer(), old == null
                    ? new Missed(1L, due, due, pause ? 1L : 0L)
                    : new Missed(old.count() + 1L, Math.min(old.firstDue(), due),
                    Math.max(old.lastDue(), due), old.pauses() + (pause ? 1 : 0)));
        }
        save(next);
        return new Outcome(updated, error, false, pause);
    }

    /**
     * Runs every instalment that is due now, in due order. No replay.
     *
     * <p>Each slot is advanced by {@link #claim} before the payment, and
     * storage failures are logged per order, so every later instalment still
     * runs. The staged bookings are cleared before and after each payment.</p>
     *
     * @param offline tells whether a payer whose instalment failed is offline
     */
    List<Outcome> runDue(long now, Payment payment, int pauseAfter,
                         Consumer<String> log) {
        // Every payer counts as online, so no notices are written.
        return runDue(now, payment, pauseAfter, log, id -> false);
    }

    List<Outcome> runDue(long now, Payment payment, int pauseAfter,
                         Consumer<String> log,
                         Predicate<UUID> offline) {
        List<Outcome> outcomes = new ArrayList<>();
        // The due list is a snapshot; an order cancelled meanwhile fails its claim and is only
        // logged.
        for (Order due : due(now)) {
            Order claimed;
            try {
                claimed = claim(due.id(), now);
            } catch (IOException failure) {
                // The slot was NOT consumed (a failed claim changes nothing),
                // so the instalment runs at the next tick once storage works.
                log.accept("Standing order #" + due.id()
                        + " not run, its next date could not be saved: " + failure.getMessage());
                continue;
            }
            // Intents staged earlier are dropped, so only those staged while pay runs reach the
            // settle save.
            stage(List.of());
            String error = payment.pay(claimed);
            try {
                outcomes.add(settle(claimed.id(), error, pauseAfter,
                        error != null && offline.test(claimed.payer()), due.nextDue()));
            } catch (IOException failure) {
                log.accept("Standing order #" + claimed.id() + " "
                        + (error == null ? "paid" : "failed (" + error + ")")
                        + " but its result could not be saved: " + failure.getMessage());
                // The result keeps the claimed order without a burnt run or failure count; the
                // schedule advance that claim saved still stands.
                outcomes.add(new Outcome(claimed, error, false, false));
            } finally {
                // A booking staged for a generation that was never journaled
                // must not leak into the next payer's first payment.
                stage(List.of());
            }
        }
        return outcomes;
    }

    /**
     * Payer-side notice of instalments that failed while the payer was
     * offline; several fold into one summary. Persisted with the settlement.
     */
    record Missed(long count, long firstDue, long lastDue, long pauses) {}

    /**
     * Null when the payer has no pending notice.
     */
    synchronized Missed missed(UUID payer) {
        return state.missed.get(payer);
    }

    synchronized void acknowledgeNotice(UUID payer, Missed notice) throws IOException {
        // Only the exact notice shown is removed; if another failure was folded in since, the
        // newer summary survives.
        if (!notice.equals(state.missed.get(payer))) {
            return;
        }
        State next = copy();
        next.missed.remove(payer);
        save(next);
    }

    /** @param admin true = an operator acting on any payer's order. */
    private Order owned(UUID payer, int id, boolean admin) throws IOException {
        requireReady();
        Order order = get(id).orElseThrow(() -> new IOException("unknown"));
        // A foreign order gives the same "unknown" as a missing one, so callers cannot probe other
        // payers' ids.
        if (!admin && !order.payer().equals(payer)) {
            throw new IOException("unknown"); // Deliberately not distinguishable
        }
        return order;
    }

    private Order replace(Order order) throws IOException {
        State next = copy();
        // Matching is by id; the rest of the list keeps its order.
        next.orders.replaceAll(o -> o.id() == order.id() ? order : o);
        save(next);
        return order;
    }

    private void requireReady() throws IOException {
        if (!readable) {
            throw new IOException("storage");
        }
    }

    /**
     * Lists and map are new, but Order and Intent records are shared, which is fine because
     * records are never mutated; schema keeps its default of 1.
     */
    private State copy() {
        State next = new State();
        next.nextId = state.nextId;
        next.orders = new ArrayList<>(state.orders);
        next.missed = new HashMap<>(state.missed);
        next.pending = new ArrayList<>(state.pending);
        return next;
    }

    private void save(State next) throws IOException {
        // Staged intents are journaled in the same write as this generation.
        if (!staged.isEmpty()) {
            // Merging goes through PendingBookings.with on the copy, so current state stays
            // unchanged until the write succeeds.
            next.pending = new ArrayList<>(new PendingBookings(next.pending).with(staged));
        }
        // Writing comes before the swap: if the writer throws, state and staged are untouched and
        // staged intents go out with the next successful save.
        writer.write(file, GSON.toJson(next).getBytes(StandardCharsets.UTF_8));
        state = next;
        staged = new ArrayList<>();
    }

    // ---- money-moving paths: stage → journal → acknowledge --------------

    /** Stages intents to be journaled with the next saved generation. */
    synchronized void stage(List<PendingBookings.Intent> intents) {
        // Replaces rather than appends; an empty list clears whatever was staged.
        staged = new ArrayList<>(intents);
    }

    /** Unconfirmed bookings of this book. */
    synchronized List<PendingBookings.Intent> pending() {
        // An immutable copy, so callers cannot alter the journal.
        return List.copyOf(state.pending);
    }

    /** Rebases the pending bookings onto {@code revision}, in memory only. */
    synchronized void rebase(long revision) {
        PendingBookings journal = new PendingBookings(state.pending);
        journal.rebase(revision);
        state.pending = new ArrayList<>(journal.list());
    }

    /**
     * Confirms a journal generation wrote: drops the pending bookings covered
     * by {@code savedRevision}. True if any were dropped.
     */
    synchronized boolean acknowledge(long savedRevision) throws IOException {
        // An unreadable book reports false instead of throwing.
        if (!readable || state.pending.isEmpty()) {
            return false;
        }
        List<PendingBookings.Intent> rest = new PendingBookings(state.pending).after(savedRevision);
        // Nothing covered by the revision means no write.
        if (rest.size() == state.pending.size()) {
            return false;
        }
        State next = copy();
        next.pending = new ArrayList<>(rest);
        save(next);
        return true;
    }
}
