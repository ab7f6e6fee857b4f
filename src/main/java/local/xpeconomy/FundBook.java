/*
 * Keeps a registry of funding targets, plus a journal of pending booking intents, in one JSON file
 * that is rewritten whole on every change. The constructor loads and validates that file. Any
 * failure leaves an empty state and marks the book unreadable, so every mutating call then throws.
 * Each mutation builds a copy of the state, writes it, and only then swaps it in, so a failed
 * write leaves memory unchanged. Intents given to donate, refund and close go into the pending
 * list through PendingBookings in the same write, and acknowledge later trims that list against a
 * saved revision.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Atomic, corruption-safe registry of open funding targets. */
final class FundBook {
    /**
     * Enforced both when loading the file and when opening a new fund.
     */
    static final int CAPACITY = 2000;
    static final long DAY = 86_400_000L;

    /**
     * Donations are keyed by the donor UUID as a string. raised sums them and missing never goes
     * below zero: target 500 with donations 200 and 100 gives raised 300 and missing 200.
     */
    record Fund(int id, UUID owner, String title, long target, long deadline,
                Map<String, Long> donations, boolean cancelling, boolean payoutNotified) {
        /**
         * Used by open, so a new fund starts neither cancelling nor payout-notified.
         */
        Fund(int id, UUID owner, String title, long target, long deadline,
             Map<String, Long> donations) {
            this(id, owner, title, target, deadline, donations, false, false);
        }
        long raised() { return donations.values().stream().mapToLong(Long::longValue).sum(); }
        long missing() { return Math.max(0, target - raised()); }
        /**
         * Swaps only the donation map and keeps both flags as they are.
         */
        Fund with(Map<String, Long> next) {
            return new Fund(id, owner, title, target, deadline, next, cancelling, payoutNotified);
        }
    }

    /**
     * Receives the full serialized state. save swaps the state in only if this returns without
     * throwing.
     */
    interface Writer { void write(Path file, byte[] bytes) throws IOException; }
    /**
     * Serialized by Gson as the file's top-level object; schema stays 1, which the loader
     * requires.
     */
    private static final class State {
        int schema = 1;
        int nextId = 1;
        List<Fund> funds = new ArrayList<>();
        List<PendingBookings.Intent> pending = new ArrayList<>();
    }
    private static final Gson GSON = new Gson();
    private final Path file;
    private final Writer writer;
    private State state = new State();
    /**
     * Set to false only by a failed load, and never reset, so the instance stays read-only until
     * it is rebuilt.
     */
    private boolean readable = true;

    FundBook(Path file, AtomicFilesInterface files) {
        // Creates the parent directories before every delegated write.
        this(file, (Writer) (target, bytes) -> {
            Files.createDirectories(target.getParent());
            files.write(target, bytes);
        });
    }

    FundBook(Path file, Writer writer) {
        this.file = file;
        this.writer = writer;
        if (Files.exists(file)) try {
            // Rejects files larger than 8 MiB (8 << 20 bytes) before reading them into memory.
            if (Files.size(file) > 8L << 20) throw new IOException("oversize");
            JsonElement tree = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!tree.isJsonObject() || !tree.getAsJsonObject().has("schema")
                    || tree.getAsJsonObject().get("schema").getAsInt() != 1) throw new IOException("schema");
            State parsed = GSON.fromJson(tree, State.class);
            if (parsed == null || parsed.funds == null || parsed.funds.size() > CAPACITY || parsed.nextId < 1)
                throw new IOException("schema");
            Set<Integer> ids = new HashSet<>();
            for (Fund fund : parsed.funds) {
                // Ids must be unique, positive and below nextId, so ids issued later cannot
                // collide. Targets use the same range as open.
                if (fund == null || fund.owner() == null || fund.title() == null || fund.target() <= 0
                        || fund.target() > Integer.MAX_VALUE || fund.donations() == null || fund.id() < 1
                        || fund.id() >= parsed.nextId || !ids.add(fund.id())) throw new IOException("fund");
                for (var donation : fund.donations().entrySet()) {
                    // Called only for validation: a malformed key throws IllegalArgumentException,
                    // which the RuntimeException catch below handles.
                    UUID.fromString(donation.getKey());
                    if (donation.getValue() == null || donation.getValue() <= 0) throw new IOException("donation");
                }
            }
            // Treats a missing pending list as empty rather than invalid.
            if (parsed.pending == null) parsed.pending = new ArrayList<>();
            if (parsed.pending.size() > PendingBookings.MAX || parsed.pending.stream()
                    .anyMatch(intent -> intent == null || !intent.valid())) throw new IOException("pending");
            // Copies into ArrayList so the later add, replaceAll and removeIf calls work whatever
            // list type Gson produced.
            parsed.funds = new ArrayList<>(parsed.funds);
            parsed.pending = new ArrayList<>(parsed.pending);
            state = parsed;
        } catch (IOException | RuntimeException invalid) {
            state = new State();
            readable = false;
        }
    }

    synchronized boolean readable() { return readable; }
    synchronized int size() { return state.funds.size(); }
    synchronized Optional<Fund> get(int id) {
        return state.funds.stream().filter(fund -> fund.id() == id).findFirst();
    }
    synchronized List<Fund> all() {
        // Returns a new list ordered by deadline, earliest first.
        return state.funds.stream().sorted(Comparator.comparingLong(Fund::deadline)).toList();
    }
    synchronized List<Fund> of(UUID owner) {
        return state.funds.stream().filter(fund -> fund.owner().equals(owner)).toList();
    }
    /**
     * A deadline equal to now counts as expired, which matches donate's closed check.
     */
    synchronized List<Fund> expired(long now) {
        return state.funds.stream().filter(fund -> fund.deadline() <= now).toList();
    }

    synchronized Fund open(UUID owner, String title, long target, long deadline,
                           int maxPerPlayer) throws IOException {
        requireReady();
        if (title == null || title.isBlank() || title.length() > 48 || target <= 0
                || target > Integer.MAX_VALUE) throw new IOException("invalid");
        // A negative maxPerPlayer is treated as zero, so that owner cannot open any fund.
        if (state.funds.size() >= CAPACITY
                || of(owner).size() >= Math.max(0, maxPerPlayer)) throw new IOException("capacity");
        State next = copy();
        // nextId is advanced only on the copy, so a failed save does not use up an id.
        Fund fund = new Fund(next.nextId++, owner, title.strip(), target, deadline,
                new LinkedHashMap<>());
        next.funds.add(fund);
        save(next, List.of());
        return fund;
    }

    synchronized Fund donate(int id, UUID donor, long amount, long now,
                             PendingBookings.Intent intent) throws IOException {
        requireReady();
        Fund source = get(id).orElseThrow(() -> new IOException("unknown"));
        if (source.cancelling() || source.deadline() <= now) throw new IOException("closed");
        // Caps each donation at what is still missing: target 1000 with 900 raised accepts at most
        // 100, so donations alone never take raised past target.
        if (amount <= 0 || amount > source.missing()) throw new IOException("invalid");
        Map<String, Long> contributions = new LinkedHashMap<>(source.donations());
        // Repeated donations from the same donor add up under one key.
        contributions.merge(donor.toString(), amount, Long::sum);
        Fund updated = source.with(contributions);
        State next = copy();
        next.funds.replaceAll(fund -> fund.id() == id ? updated : fund);
        // A null intent means the donation is saved without a journal entry.
        save(next, intent == null ? List.of() : List.of(intent));
        return updated;
    }

    synchronized void payoutNotified(int id) throws IOException {
        requireReady();
        Fund source = get(id).orElseThrow(() -> new IOException("unknown"));
        // Returns without writing when the flag is already set.
        if (source.payoutNotified()) return;
        State next = copy();
        Fund updated = new Fund(id, source.owner(), source.title(), source.target(), source.deadline(),
                source.donations(), source.cancelling(), true);
        next.funds.replaceAll(fund -> fund.id() == id ? updated : fund);
        save(next, List.of());
    }

    synchronized Fund cancel(int id) throws IOException {
        requireReady();
        Fund source = get(id).orElseThrow(() -> new IOException("unknown"));
        // Returns without writing when already cancelling. The fund and its donations stay in
        // place so they can be refunded.
        if (source.cancelling()) return source;
        Fund updated = new Fund(id, source.owner(), source.title(), source.target(), source.deadline(),
                source.donations(), true, source.payoutNotified());
        State next = copy();
        next.funds.replaceAll(fund -> fund.id() == id ? updated : fund);
        save(next, List.of());
        return updated;
    }

    /**
     * The intent must not be null, because List.of rejects null elements. Refund does not check
     * the cancelling flag or the deadline.
     */
    synchronized void refund(int id, UUID donor, PendingBookings.Intent intent) throws IOException {
        requireReady();
        Fund source = get(id).orElseThrow(() -> new IOException("unknown"));
        LinkedHashMap<String, Long> remaining = new LinkedHashMap<>(source.donations());
        if (remaining.remove(donor.toString()) == null) throw new IOException("unknown");
        State next = copy();
        // Refunding the last donor removes the fund entirely.
        if (remaining.isEmpty()) next.funds.removeIf(fund -> fund.id() == id);
        else next.funds.replaceAll(fund -> fund.id() == id ? fund.with(remaining) : fund);
        save(next, List.of(intent));
    }

    /**
     * Removes the fund and records all the given intents in one write, then returns the fund as it
     * was before removal.
     */
    synchronized Fund close(int id, List<PendingBookings.Intent> intents) throws IOException {
        requireReady();
        Fund source = get(id).orElseThrow(() -> new IOException("unknown"));
        State next = copy();
        next.funds.removeIf(fund -> fund.id() == id);
        save(next, intents);
        return source;
    }

    private void requireReady() throws IOException { if (!readable) throw new IOException("storage"); }
    /**
     * New lists are built, but the Fund instances in them are shared. Schema falls back to the
     * State default of 1.
     */
    private State copy() {
        State next = new State();
        next.nextId = state.nextId;
        next.funds = new ArrayList<>(state.funds);
        next.pending = new ArrayList<>(state.pending);
        return next;
    }
    /**
     * The state is replaced only after the write succeeds, so a throwing writer leaves the
     * previous state active.
     */
    private void save(State next, List<PendingBookings.Intent> intents) throws IOException {
        if (intents != null && !intents.isEmpty())
            next.pending = new ArrayList<>(new PendingBookings(next.pending).with(intents));
        writer.write(file, GSON.toJson(next).getBytes(StandardCharsets.UTF_8));
        state = next;
    }

    synchronized List<PendingBookings.Intent> pending() { return List.copyOf(state.pending); }
    /**
     * Changes the pending list in memory only, without writing it and without checking readable;
     * the next save persists it.
     */
    synchronized void rebase(long revision) {
        PendingBookings journal = new PendingBookings(state.pending);
        journal.rebase(revision);
        state.pending = new ArrayList<>(journal.list());
    }
    /**
     * Returns false without writing when nothing would be removed. Otherwise it persists the
     * remaining intents and returns true.
     */
    synchronized boolean acknowledge(long savedRevision) throws IOException {
        if (!readable || state.pending.isEmpty()) return false;
        List<PendingBookings.Intent> rest = new PendingBookings(state.pending).after(savedRevision);
        if (rest.size() == state.pending.size()) return false;
        State next = copy();
        next.pending = new ArrayList<>(rest);
        save(next, List.of());
        return true;
    }
}
