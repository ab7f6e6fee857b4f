package local.xpeconomy;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Durable record of issued-and-unredeemed cheques, one atomic JSON file.
 * <p>
 * A cheque only exists because its XP was debited from a balance at issue; redeeming removes
 * the cheque here before the caller credits it (see {@link #redeem}). XP therefore leaves
 * circulation when cheques are issued and re-enters only when they are redeemed. A cheque's
 * authenticity is its id existing here and being removed exactly once, so a copy of the item
 * redeems at most once between them.
 */
final class ChequeLedger {

    /** Upper bound on outstanding cheques. */
    static final int CAPACITY = 100_000;

    /** One outstanding cheque. The id is a random UUID. */
    record Cheque(String id, long amount, UUID issuer, long issued) {
    }

    private final AtomicFilesInterface files;
    private final Path file;
    /** Insertion-ordered so the file is stable and readable. */
    private final Map<String, Cheque> outstanding = new LinkedHashMap<>();
    private boolean readable = true;

    /**
     * A missing file starts an empty, readable ledger. Any defect in an existing file rejects the
     * whole file rather than loading part of it: a wrong schema, missing entries, more than
     * CAPACITY, a null field, a non-positive amount or a repeated id.
     */
    ChequeLedger(Path file, AtomicFilesInterface files) {
        this.files = files;
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IOException("schema");
            Cheque[] loaded = GSON.fromJson(root.get("cheques"), Cheque[].class);
            if (loaded == null || loaded.length > CAPACITY) throw new IOException("entries");
            for (Cheque c : loaded) {
                if (c == null || c.id() == null || c.issuer() == null || c.amount() <= 0
                        || outstanding.put(c.id(), c) != null) throw new IOException("cheque");
            }
        } catch (IOException | RuntimeException failure) {
            outstanding.clear();
            readable = false; // Fail closed: never issue against a record we could not read.
        }
    }

    boolean readable() {
        return readable;
    }

    int size() {
        return outstanding.size();
    }

    long total() {
        return outstanding.values().stream().mapToLong(Cheque::amount).sum();
    }

    Optional<Cheque> get(String id) {
        return Optional.ofNullable(outstanding.get(id));
    }

    /**
     * Mints {@code count} cheques of {@code amount} atomically: all get ids in memory, the
     * ledger saves once, and only on a durable save do they exist outstanding.
     */
    List<Cheque> issue(UUID issuer, long amount, int count, long now) throws IOException {
        if (!readable) throw new IOException("cheque ledger unreadable");
        if (amount <= 0 || count <= 0) throw new IllegalArgumentException("amount and count must be positive");
        // This is checked before any id is created, so a refusal leaves memory untouched.
        if (outstanding.size() + count > CAPACITY) throw new IOException("too many outstanding cheques");
        List<Cheque> created = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Every cheque in one batch shares amount, issuer and time; only the id differs.
            Cheque cheque = new Cheque(UUID.randomUUID().toString(), amount, issuer, now);
            created.add(cheque);
            outstanding.put(cheque.id(), cheque);
        }
        try {
            save();
            return created;
        } catch (IOException failure) {
            created.forEach(c -> outstanding.remove(c.id())); // Undo the in-memory issue.
            throw failure;
        }
    }

    /**
     * Removes a cheque on redemption. Absent means not ours or already spent. The save precedes
     * the credit the caller performs, so the caller credits only on success here.
     */
    Optional<Cheque> redeem(String id) throws IOException {
        if (!readable) throw new IOException("cheque ledger unreadable");
        // A null id is treated as unknown rather than looked up.
        Cheque cheque = id == null ? null : outstanding.remove(id);
        // The id is not outstanding, so nothing is saved and the caller credits nothing.
        if (cheque == null) return Optional.empty();
        try {
            save();
        } catch (IOException failure) {
            outstanding.put(cheque.id(), cheque); // Not spent: the file still holds it.
            throw failure;
        }
        return Optional.of(cheque);
    }

    /** Re-files a cheque whose crediting failed, so nothing is lost. */
    void restore(Cheque cheque) throws IOException {
        // This replaces any entry with the same id and then saves. Unlike issue and redeem, it
        // does not check readable first.
        outstanding.put(cheque.id(), cheque);
        save();
    }

    private void save() throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.add("cheques", GSON.toJsonTree(outstanding.values()));
        // Parent directories are created on each save, so the first save also works on a fresh
        // data folder.
        Files.createDirectories(file.getParent());
        files.write(file, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * As a static field it is initialised before any constructor runs, even though it is declared
     * last.
     */
    private static final Gson GSON = new Gson();
}
