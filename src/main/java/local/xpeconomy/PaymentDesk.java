/*
 * Keeps player-to-player payment requests, per-payer spending limits, block lists and amount
 * reservations in one JSON state that is persisted through the atomic file writer. Every mutating
 * method checks readiness, builds a deep copy, validates and edits the copy, then calls save,
 * which writes the file before replacing the in-memory state, so a failed write leaves the old
 * state in place. Requests go from OPEN to PROCESSING through claim, then finish or resolve turns
 * them PAID, OPEN again or FAILED, while decline and cancel end OPEN ones. Reservations add to a
 * payer's daily spent total, and settle removes them and gives the amount back when unpaid.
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
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

final class PaymentDesk {
    enum Status { OPEN, PROCESSING, PAID, DECLINED, FAILED, CANCELLED }
    /**
     * Immutable, so with returns a copy that differs only in status; created and expires are epoch
     * milliseconds from the clock.
     */
    record Request(UUID id, UUID payer, UUID payee, long amount, String purpose, long created, long expires, Status status) {
        Request with(Status next) { return new Request(id, payer, payee, amount, purpose, created, expires, next); }
    }
    /**
     * day is the UTC epoch day that spent belongs to; a single or daily value of zero means no
     * cap, since reserve only checks them when positive.
     */
    record Limit(long single, long daily, long day, long spent) { }
    record Review(String actor, long time, boolean paid) { }
    /**
     * day records which UTC day's spent total received the amount, so an unpaid settle only
     * refunds into that same day.
     */
    record Reservation(UUID payer, long amount, long day) { }
    private static final class State {
        int schema = 1;
        Map<UUID, Request> requests = new LinkedHashMap<>();
        Map<UUID, Limit> limits = new HashMap<>();
        Map<UUID, Set<UUID>> blocked = new HashMap<>();
        Map<UUID, Review> reviews = new HashMap<>();
        Map<UUID, Reservation> reservations = new HashMap<>();
    }
    private static final Gson GSON = new Gson();
    private final Path file;
    private final AtomicFilesInterface files;
    private final Clock clock;
    /**
     * readable turns false when an existing file cannot be loaded; every mutating method then
     * throws "storage", so the empty default state is never written over that file, while reads
     * still serve the empty state.
     */
    private State state = new State(); private boolean readable = true;
    PaymentDesk(Path file, Clock clock, AtomicFilesInterface files) {
        this.files = files; this.file = file; this.clock = clock;
        // A missing file keeps the fresh empty state and leaves readable true.
        if (!Files.exists(file)) return;
        // RuntimeExceptions from Gson or getAsInt are caught along with IOException, so any
        // malformed file marks the desk unreadable instead of failing construction.
        try {
            // Files over 8 MiB are refused, the same cap that save enforces on writes.
            if (Files.size(file) > 8L * 1024L * 1024L) throw new IOException("oversize");
            var root = JsonParser.parseString(Files.readString(file));
            if (!root.isJsonObject() || !root.getAsJsonObject().has("schema") || root.getAsJsonObject().get("schema").getAsInt() != 1) throw new IOException("schema");
            var loaded = GSON.fromJson(root, State.class);
            // Gson can leave a map field null when the JSON lacks it, so each collection used
            // later is checked before the state is accepted.
            if (loaded == null || loaded.schema != 1 || loaded.requests == null || loaded.limits == null || loaded.blocked == null || loaded.reservations == null) throw new IOException("schema");
            // Each request must sit under its own id, have distinct payer and payee, an amount in
            // 1..Integer.MAX_VALUE, a purpose of at most 80 chars and expires not before created;
            // one bad entry rejects the whole file.
            for (var entry : loaded.requests.entrySet()) { var r = entry.getValue(); if (r == null || !entry.getKey().equals(r.id) || r.payer == null || r.payee == null || r.payer.equals(r.payee) || r.amount <= 0 || r.amount > Integer.MAX_VALUE || r.purpose == null || r.purpose.length() > 80 || r.status == null || r.expires < r.created) throw new IOException("request"); }
            for (var l : loaded.limits.values()) if (l == null || l.single < 0 || l.daily < 0 || l.spent < 0 || l.single > Integer.MAX_VALUE || l.daily > Integer.MAX_VALUE) throw new IOException("limit");
            for (var r : loaded.reservations.values()) if (r == null || r.payer == null || r.amount < 1) throw new IOException("reservation");
            for (var entry : loaded.blocked.entrySet()) if (entry.getKey() == null || entry.getValue() == null || entry.getValue().contains(null) || entry.getValue().size() > 100) throw new IOException("blocked");
            state = loaded;
        } catch (IOException | RuntimeException ex) { readable = false; }
    }
    synchronized boolean readable() { return readable; } private void requireReady() throws IOException { if (!readable) throw new IOException("storage"); }
    /**
     * Deep copy by a JSON round trip, so edits to the nested maps and sets of the copy never reach
     * state until save succeeds.
     */
    private State copy() { return GSON.fromJson(GSON.toJson(state), State.class); }
    /**
     * The size cap is checked before writing, and state is replaced only after files.write
     * returns, so an exception keeps the previous state.
     */
    private void save(State next) throws IOException { var bytes = GSON.toJson(next).getBytes(StandardCharsets.UTF_8); if (bytes.length > 8 * 1024 * 1024) throw new IOException("storage-full"); files.write(file, bytes); state = next; }
    /**
     * The boolean sort key puts false first: requests the player still has to pay (payer, OPEN,
     * unexpired) lead, then all others, each group newest first; an open incoming request created
     * at 100 comes before an outgoing one created at 200.
     */
    synchronized List<Request> requests(UUID player) { long now = clock.millis(); return state.requests.values().stream().filter(r -> r.payer.equals(player) || r.payee.equals(player)).sorted(Comparator.comparing((Request r) -> !r.payer.equals(player) || r.status != Status.OPEN || now >= r.expires).thenComparing(Comparator.comparingLong(Request::created).reversed())).toList(); }
    /**
     * Returns the request only when the player is its payer; status and expiry are not checked
     * here.
     */
    synchronized Optional<Request> incoming(UUID player, UUID id) { var r = state.requests.get(id); return r != null && r.payer.equals(player) ? Optional.of(r) : Optional.empty(); }
    synchronized List<UUID> openIncoming(UUID player) { return openRequests(player, false); }
    synchronized List<UUID> openOutgoing(UUID player) { return openRequests(player, true); }
    /**
     * outgoing selects requests by payee (ones the player sent), otherwise by payer; at most the
     * 20 newest open, unexpired ids are returned.
     */
    private List<UUID> openRequests(UUID player, boolean outgoing) { long now = clock.millis(); return state.requests.values().stream().filter(r -> (outgoing ? r.payee : r.payer).equals(player) && r.status == Status.OPEN && now < r.expires).sorted(Comparator.comparingLong(Request::created).reversed()).limit(20).map(Request::id).toList(); }
    synchronized List<Request> split(UUID payee, Collection<UUID> rawPayers, long total, String purpose) throws IOException {
        requireReady(); var shares = shares(payee, rawPayers, total); var payers = shares.keySet();
        if (purpose == null || purpose.isBlank() || purpose.length() > 80 || purpose.chars().anyMatch(Character::isISOControl)) throw new IOException("purpose");
        // Requests that expired more than seven days (604,800,000 ms) ago are pruned from the
        // copy, except PROCESSING ones, which still wait for finish or resolve.
        long now = clock.millis(); var next = copy(); next.requests.values().removeIf(r -> r.expires < now - 604_800_000L && r.status != Status.PROCESSING);
        // At most 512 active requests across all players, counting PROCESSING and unexpired OPEN
        // ones.
        long active = next.requests.values().stream().filter(r -> r.status == Status.PROCESSING || (r.status == Status.OPEN && now < r.expires)).count();
        if (active + payers.size() > 512) throw new IOException("server-capacity");
        // A payee may create at most 16 requests in any 60-second window, the new ones included.
        long recent = next.requests.values().stream().filter(r -> r.payee.equals(payee) && now - r.created < 60_000L).count(); if (recent + payers.size() > 16) throw new IOException("rate");
        // One payer who blocks the payee or already has 20 open incoming requests fails the whole
        // split, and nothing is saved.
        for (var payer : payers) { if (next.blocked.getOrDefault(payer, Set.of()).contains(payee)) throw new IOException("blocked"); if (next.requests.values().stream().filter(r -> r.payer.equals(payer) && r.status == Status.OPEN && now < r.expires).count() >= 20) throw new IOException("inbox-full"); }
        List<Request> result = new ArrayList<>();
        // Each request gets its payer's share and expires 24 hours (86,400,000 ms) after creation.
        for (var share : shares.entrySet()) { var r = new Request(UUID.randomUUID(), share.getKey(), payee, share.getValue(), purpose, now, now + 86_400_000L, Status.OPEN); next.requests.put(r.id, r); result.add(r); }
        save(next); return List.copyOf(result);
    }
    /**
     * Payers are deduplicated and sorted so the split does not depend on input order; the
     * remainder goes one unit each to the first payers. For a total of 10 over 3 payers each gets
     * 10/3 = 3 and i < 10 % 3 = 1 adds one, giving 4, 3, 3. total must be at least the payer
     * count, so every share is at least 1.
     */
    static Map<UUID, Long> shares(UUID payee, Collection<UUID> rawPayers, long total) throws IOException {
        var payers = rawPayers.stream().distinct().sorted().toList(); if (payers.isEmpty() || payers.size() > 16 || payers.contains(payee) || total < payers.size() || total > Integer.MAX_VALUE) throw new IOException("invalid");
        Map<UUID, Long> result = new LinkedHashMap<>(); for (int i = 0; i < payers.size(); i++) result.put(payers.get(i), total / payers.size() + (i < total % payers.size() ? 1 : 0)); return result;
    }
    synchronized Set<UUID> blocked(UUID payer) { return Set.copyOf(state.blocked.getOrDefault(payer, Set.of())); }
    /**
     * Moves an unexpired OPEN request of this payer to PROCESSING and returns the request as it
     * was before, still OPEN; a block on the payee placed after the request arrived also stops the
     * claim.
     */
    synchronized Request claim(UUID payer, UUID id) throws IOException { requireReady(); var r = state.requests.get(id); if (r == null || !r.payer.equals(payer) || r.status != Status.OPEN || clock.millis() >= r.expires) throw new IOException("not-open"); if (state.blocked.getOrDefault(payer, Set.of()).contains(r.payee)) throw new IOException("blocked"); var next = copy(); next.requests.put(id, r.with(Status.PROCESSING)); save(next); return r; }
    /**
     * A failed payment reopens the request if it has not expired, so it can be claimed again, and
     * otherwise marks it FAILED. Any reservation stored under the request's id is settled in the
     * same save, so its amount is refunded when unpaid.
     */
    synchronized void finish(UUID id, boolean paid) throws IOException { requireReady(); var r = state.requests.get(id); if (r == null || r.status != Status.PROCESSING) throw new IOException("not-open"); var next = copy(); var unpaid = clock.millis() < r.expires ? Status.OPEN : Status.FAILED; next.requests.put(id, r.with(paid ? Status.PAID : unpaid)); settle(next, id, paid); save(next); }
    /**
     * Unlike cancel, declining does not check expiry.
     */
    synchronized void decline(UUID payer, UUID id) throws IOException { requireReady(); var r = state.requests.get(id); if (r == null || !r.payer.equals(payer) || r.status != Status.OPEN) throw new IOException("not-open"); var next = copy(); next.requests.put(id, r.with(Status.DECLINED)); save(next); }
    synchronized void cancel(UUID payee, UUID id) throws IOException { requireReady(); var r = state.requests.get(id); if (r == null || !r.payee.equals(payee) || r.status != Status.OPEN || clock.millis() >= r.expires) throw new IOException("not-open"); var next = copy(); next.requests.put(id, r.with(Status.CANCELLED)); save(next); }
    /**
     * Unblocking still creates an empty set for the payer and saves; blocking is capped at 100
     * entries, the same cap the loader checks.
     */
    synchronized void block(UUID payer, UUID requester, boolean value) throws IOException { requireReady(); var next = copy(); var list = next.blocked.computeIfAbsent(payer, k -> new HashSet<>()); if (value) { if (list.size() >= 100) throw new IOException("capacity"); list.add(requester); } else list.remove(requester); save(next); }
    /**
     * Unknown payers get an all-zero limit, meaning no caps. When the UTC day has moved past the
     * stored day, spent reads as zero; the rollover is persisted only by the next reserve or
     * limits call.
     */
    synchronized Limit limit(UUID payer) { long day = LocalDate.now(clock.withZone(ZoneOffset.UTC)).toEpochDay(); var value = state.limits.getOrDefault(payer, new Limit(0, 0, day, 0)); return day > value.day ? new Limit(value.single, value.daily, day, 0) : value; }
    /**
     * Keeps the current day and spent total, so changing caps during a day does not reset what was
     * already spent.
     */
    synchronized void limits(UUID payer, long single, long daily) throws IOException { requireReady(); if (single < 0 || daily < 0 || single > Integer.MAX_VALUE || daily > Integer.MAX_VALUE) throw new IOException("invalid"); var old = limit(payer); var next = copy(); next.limits.put(payer, new Limit(single, daily, old.day, old.spent)); save(next); }
    synchronized UUID reserve(UUID payer, long amount) throws IOException { return reserve(payer, amount, true); }
    synchronized UUID reserve(UUID payer, long amount, boolean enforceLimits) throws IOException { return reserve(payer, amount, enforceLimits, UUID.randomUUID()); }
    /**
     * Checks use the rolled-over limit. With daily 1000 and spent 700, an amount of 300 passes and
     * 301 throws "daily". With enforceLimits false the amount is still added to spent, guarded
     * only against long overflow. Duplicate ids are refused, at most 512 reservations may be
     * outstanding, and the given id is returned.
     */
    synchronized UUID reserve(UUID payer, long amount, boolean enforceLimits, UUID id) throws IOException { requireReady(); var limit = limit(payer); if (state.reservations.containsKey(id)) throw new IOException("reserved"); if (amount < 1 || amount > Integer.MAX_VALUE) throw new IOException("invalid"); if (enforceLimits && limit.single > 0 && amount > limit.single) throw new IOException("single"); if (enforceLimits && limit.daily > 0 && amount > limit.daily - limit.spent) throw new IOException("daily"); if (Long.MAX_VALUE - limit.spent < amount) throw new IOException("daily"); if (state.reservations.size() >= 512) throw new IOException("capacity"); var next = copy(); next.limits.put(payer, new Limit(limit.single, limit.daily, limit.day, limit.spent + amount)); next.reservations.put(id, new Reservation(payer, amount, limit.day)); save(next); return id; }
    /**
     * An unknown id returns without saving.
     */
    synchronized void settle(UUID id, boolean paid) throws IOException { requireReady(); var r = state.reservations.get(id); if (r == null) return; var next = copy(); settle(next, id, paid); save(next); }
    /**
     * An unpaid amount is refunded only while the stored limit is still on the reservation's day,
     * clamped at zero; once the day has rolled over, spent was reset, so nothing is returned. A
     * paid reservation is simply removed and stays counted.
     */
    private void settle(State next, UUID id, boolean paid) { var r = next.reservations.remove(id); if (r == null) return; if (!paid) { var old = next.limits.get(r.payer); if (old != null && old.day == r.day) next.limits.put(r.payer, new Limit(old.single, old.daily, old.day, Math.max(0, old.spent - r.amount))); } }
    /**
     * Includes PROCESSING requests whose expiry has passed.
     */
    synchronized List<Request> processing() { return state.requests.values().stream().filter(r -> r.status == Status.PROCESSING).toList(); }
    /**
     * Unlike finish, an unpaid outcome is always FAILED regardless of expiry, and a Review records
     * the actor, time and outcome.
     */
    synchronized void resolve(UUID id, boolean paid, String actor) throws IOException { requireReady(); var request = state.requests.get(id); if (request == null || request.status != Status.PROCESSING) throw new IOException("not-open"); var next = copy(); settle(next, id, paid); next.requests.put(id, request.with(paid ? Status.PAID : Status.FAILED)); next.reviews.put(id, new Review(actor, clock.millis(), paid)); save(next); }
}
