/*
 * Keeps a persistent book of term deposits, each with its own amount, rate, maturity, agreed
 * interest and amount paid so far. It also keeps a journal of pending booking intents stored in
 * the same file. The constructor loads and strictly validates the JSON file. Any failure leaves an
 * empty book marked unreadable, and every mutating call then fails through requireReady. Mutations
 * follow copy-on-write: they build a copy of State, write it through the Writer, and swap it in
 * only after the write succeeds. A failed write therefore leaves the in-memory book unchanged. All
 * public access is synchronized on the instance.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Persistent, individually maturing customer deposits. */
final class TermDepositBook {

    /**
     * Lets the storage step be replaced; the AtomicFiles constructor supplies an implementation
     * that first creates the parent directory.
     */
    interface Writer {
        void write(Path target, byte[] bytes) throws IOException;
    }

    record Deposit(
            int id, UUID owner, long amount, int rateBasisPoints, long opened, long matures,
            Long agreedInterest, long paid) {

        Deposit(int id, UUID owner, long amount, int rateBasisPoints, long opened, long matures) {
            this(id, owner, amount, rateBasisPoints, opened, matures, null, 0L);
        }

        /**
         * Uses the stored agreed interest when present. Otherwise it computes amount × basis
         * points / 10 000, rounded down, and limits it to cap when cap is positive. For example, 1
         * 000 at 250 bp gives 25, and with cap 20 gives 20.
         */
        long interest(long cap) {
            if (agreedInterest != null) return agreedInterest;
            long raw = amount * rateBasisPoints / 10_000L;
            return cap > 0 ? Math.min(cap, raw) : raw;
        }
    }

    /**
     * Upper limit on stored deposits, enforced both on load and in open.
     */
    static final int CAPACITY = 20_000;
    static final long DAY = 86_400_000L;

    private static final Gson GSON = new Gson();

    /**
     * Serialized whole as the file's JSON. schema must be 1 on load, and nextId is always greater
     * than every stored deposit id.
     */
    private static final class State {
        int schema = 1;
        int nextId = 1;
        List<Deposit> deposits = new ArrayList<>();
        List<PendingBookings.Intent> pending = new ArrayList<>();
    }

    private final Path file;
    private final Writer writer;
    private State state = new State();
    private boolean readable = true;

    TermDepositBook(Path file, AtomicFilesInterface files) {
        this(file, (target, bytes) -> {
            java.nio.file.Files.createDirectories(target.getParent());
            files.write(target, bytes);
        });
    }

    TermDepositBook(Path file, Writer writer) {
        this.file = file;
        this.writer = writer;
        if (!java.nio.file.Files.exists(file)) return;
        try {
            // Files larger than 8 MiB are rejected before being read.
            if (java.nio.file.Files.size(file) > 8L * 1024 * 1024) throw new IOException("oversize");
            JsonElement root = JsonParser.parseString(
                    java.nio.file.Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject() || !root.getAsJsonObject().has("schema")
                    || root.getAsJsonObject().get("schema").getAsInt() != 1) throw new IOException("schema");
            State loaded = GSON.fromJson(root, State.class);
            if (loaded == null || loaded.deposits == null || loaded.deposits.size() > CAPACITY
                    || loaded.nextId < 1) throw new IOException("schema");
            Set<Integer> ids = new HashSet<>();
            // Since && binds tighter than ||, the agreed-interest bounds apply only when it is
            // non-null. It may not exceed the uncapped interest, and paid must stay below amount
            // plus that interest. Ids must be unique and below nextId.
            for (Deposit d : loaded.deposits) if (d == null || d.owner() == null
                    || d.amount() <= 0 || d.amount() > Integer.MAX_VALUE
                    || d.rateBasisPoints() < 0 || d.agreedInterest() != null
                    && (d.agreedInterest() < 0
                    || d.agreedInterest() > d.amount() * d.rateBasisPoints() / 10_000)
                    || d.rateBasisPoints() > 100_000
                    || d.matures() < d.opened()
                    || d.paid() < 0 || d.paid() >= d.amount() + d.interest(0)
                    || d.id() < 1 || d.id() >= loaded.nextId || !ids.add(d.id())) {
                throw new IOException("deposit");
            }
            if (loaded.pending == null) loaded.pending = new ArrayList<>();
            if (loaded.pending.size() > PendingBookings.MAX
                    || loaded.pending.stream().anyMatch(i -> i == null || !i.valid()))
                throw new IOException("pending");
            // Both lists are copied into fresh ArrayLists before the loaded state is installed.
            loaded.deposits = new ArrayList<>(loaded.deposits);
            loaded.pending = new ArrayList<>(loaded.pending);
            state = loaded;
        } catch (IOException | RuntimeException failure) {
            state = new State();
            readable = false;
        }
    }

    synchronized boolean readable() { return readable; }
    synchronized int size() { return state.deposits.size(); }
    synchronized long total() {
        return state.deposits.stream().mapToLong(Deposit::amount).sum();
    }

    synchronized Optional<Deposit> get(int id) {
        return state.deposits.stream().filter(d -> d.id() == id).findFirst();
    }

    synchronized List<Deposit> of(UUID owner) {
        return state.deposits.stream().filter(d -> d.owner().equals(owner))
                .sorted(Comparator.comparingInt(Deposit::id)).toList();
    }

    /**
     * Includes deposits maturing exactly at now, with the earliest maturity first.
     */
    synchronized List<Deposit> matured(long now) {
        return state.deposits.stream().filter(d -> d.matures() <= now)
                .sorted(Comparator.comparingLong(Deposit::matures)).toList();
    }

    synchronized Deposit open(
            UUID owner, long amount, int rateBasisPoints, long termMillis, long now,
            int maxPerPlayer, PendingBookings.Intent intent) throws IOException {
        return open(owner, amount, rateBasisPoints, termMillis, now, maxPerPlayer, 0, intent);
    }

    synchronized Deposit open(
            UUID owner, long amount, int rateBasisPoints, long termMillis, long now,
            int maxPerPlayer, long cap, PendingBookings.Intent intent) throws IOException {
        requireReady();
        // The limits on amount (at most Integer.MAX_VALUE) and rate (at most 100 000 bp) keep
        // amount × rate within a long.
        if (amount <= 0 || amount > Integer.MAX_VALUE || rateBasisPoints < 0
                || rateBasisPoints > 100_000 || termMillis <= 0) throw new IOException("invalid");
        // A negative maxPerPlayer counts as 0, which rejects every new deposit.
        if (state.deposits.size() >= CAPACITY || of(owner).size() >= Math.max(0, maxPerPlayer))
            throw new IOException("capacity");
        State next = copy();
        long interest = amount * rateBasisPoints / 10_000L;
        // nextId is advanced only in the copy, so an id is used up only if the save succeeds. The
        // capped interest is fixed as the agreed interest at opening.
        Deposit deposit = new Deposit(next.nextId++, owner, amount, rateBasisPoints,
                now, now + termMillis, cap > 0 ? Math.min(cap, interest) : interest, 0);
        next.deposits.add(deposit);
        save(next, intent);
        return deposit;
    }

    synchronized Deposit close(UUID owner, int id, boolean admin, PendingBookings.Intent intent)
            throws IOException {
        requireReady();
        Deposit deposit = get(id).orElseThrow(() -> new IOException("unknown"));
        // A foreign deposit raises the same "unknown" error as a missing one, unless admin is set.
        if (!admin && !deposit.owner().equals(owner)) throw new IOException("unknown");
        State next = copy();
        next.deposits.removeIf(d -> d.id() == id);
        save(next, intent);
        return deposit;
    }

    synchronized void instalment(Deposit deposit, long interest, long paid, PendingBookings.Intent intent)
            throws IOException {
        requireReady();
        // The caller's record must equal the stored one in every field, which rejects stale
        // snapshots. paid must be positive and strictly less than the remaining amount plus
        // interest minus paid, so an instalment never settles the whole balance.
        if (get(deposit.id()).filter(deposit::equals).isEmpty()
                || paid <= 0 || paid >= deposit.amount() + interest - deposit.paid())
            throw new IOException("invalid");
        Deposit updated = new Deposit(deposit.id(), deposit.owner(), deposit.amount(),
                deposit.rateBasisPoints(), deposit.opened(), deposit.matures(),
                interest, deposit.paid() + paid);
        State next = copy();
        next.deposits.replaceAll(d -> d.id() == deposit.id() ? updated : d);
        save(next, intent);
    }

    private void requireReady() throws IOException {
        if (!readable) throw new IOException("storage");
    }

    /**
     * Copies the lists so mutations on the copy leave the current state untouched until save swaps
     * it in.
     */
    private State copy() {
        State next = new State();
        next.nextId = state.nextId;
        next.deposits = new ArrayList<>(state.deposits);
        next.pending = new ArrayList<>(state.pending);
        return next;
    }

    private void save(State next, PendingBookings.Intent intent) throws IOException {
        if (intent != null) {
            // The intent is merged into the pending journal of the state being written, so the
            // deposit change and its booking intent are saved together.
            next.pending = new ArrayList<>(new PendingBookings(next.pending).with(List.of(intent)));
        }
        writer.write(file, GSON.toJson(next).getBytes(StandardCharsets.UTF_8));
        state = next;
    }

    synchronized List<PendingBookings.Intent> pending() { return List.copyOf(state.pending); }
    /**
     * Changes only the in-memory journal; nothing is written until the next save.
     */
    synchronized void rebase(long revision) {
        PendingBookings journal = new PendingBookings(state.pending);
        journal.rebase(revision);
        state.pending = new ArrayList<>(journal.list());
    }
    synchronized boolean acknowledge(long savedRevision) throws IOException {
        if (!readable || state.pending.isEmpty()) return false;
        // Keeps only the intents that PendingBookings.after returns for savedRevision. If none
        // were dropped, nothing is written and false is returned.
        List<PendingBookings.Intent> rest = new PendingBookings(state.pending).after(savedRevision);
        if (rest.size() == state.pending.size()) return false;
        State next = copy();
        next.pending = new ArrayList<>(rest);
        save(next, null);
        return true;
    }

    record Term(int days, int rateBasisPoints) {}

    /**
     * Parses "days:percent" entries; for example, "30:2,5" becomes 30 days at 250 bp. Entries are
     * skipped when malformed, outside 1–365 days or 0–100 000 bp, or when the percent has more
     * than two decimals (intValueExact throws). A repeated day count is also skipped, so the first
     * occurrence wins.
     */
    static List<Term> parseTerms(List<String> raw) {
        List<Term> out = new ArrayList<>();
        if (raw == null) return out;
        for (String entry : raw) {
            if (entry == null) continue;
            String[] parts = entry.trim().split(":", -1);
            if (parts.length != 2) continue;
            try {
                int days = Integer.parseInt(parts[0].trim());
                BigDecimal percent = new BigDecimal(parts[1].trim().replace(',', '.'));
                int bp = percent.movePointRight(2).intValueExact();
                if (days < 1 || days > 365 || bp < 0 || bp > 100_000
                        || out.stream().anyMatch(t -> t.days() == days)) continue;
                out.add(new Term(days, bp));
            } catch (RuntimeException ignored) {
            }
        }
        out.sort(Comparator.comparingInt(Term::days));
        return out;
    }

    /**
     * Formats basis points as a percent without trailing zeros. For example, 250 gives "2.5 %" and
     * 1 000 gives "10 %".
     */
    static String percent(int basisPoints) {
        return BigDecimal.valueOf(basisPoints, 2).stripTrailingZeros().toPlainString() + " %";
    }
}
