/*
 * Keeps, per recipient UUID, a running count, a saturating total and a per-payer breakdown of
 * deposits. The constructor loads these from a schema 1 JSON file, and every change rewrites the
 * whole file. record adds a deposit, and take removes a recipient's aggregate and returns it as a
 * Summary, whose names() formats the payer list. record, take and size are synchronized on the
 * instance and share the entries map. A file that fails any check goes to YamlCheck.copyAside, and
 * the store starts empty.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/** Persistent aggregate of deposits that arrived while the recipient was offline. */
final class AwayIncome {

    /**
     * Caps how many distinct recipients are held at once; record refuses a new recipient at this
     * limit but still adds to existing ones.
     */
    static final int MAX_PLAYERS = 10_000;
    static final int MAX_NAMES = 3;

    record Summary(int count, long total, LinkedHashMap<String, Long> payers) {
        String names() {
            List<String> names = new ArrayList<>(payers.keySet());
            // Shows the first MAX_NAMES payers in insertion order and counts the rest, so payers
            // A, B, C, D, E give "A, B, C +2".
            String shown = String.join(", ", names.subList(0, Math.min(MAX_NAMES, names.size())));
            return names.size() > MAX_NAMES ? shown + " +" + (names.size() - MAX_NAMES) : shown;
        }
    }

    private record Stored(int count, long total, LinkedHashMap<String, Long> payers) {}

    private static final Gson GSON = new Gson();
    private final Path file;
    private final AtomicFilesInterface files;
    private final Map<UUID, Stored> entries = new HashMap<>();

    AwayIncome(Path file, AtomicFilesInterface files) {
        this.files = files;
        this.file = file;
        if (file == null || !Files.exists(file)) return;
        try {
            // The size limit is checked before the whole file is read into memory.
            if (Files.size(file) > 4_194_304L) throw new IOException("oversize");
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IOException("schema");
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("players").entrySet()) {
                Stored stored = GSON.fromJson(entry.getValue(), Stored.class);
                // Entries with null payers or a non-positive count or total are dropped one by one
                // rather than failing the whole load.
                if (stored != null && stored.payers() != null && stored.count() > 0 && stored.total() > 0L) {
                    entries.put(UUID.fromString(entry.getKey()), stored);
                }
            }
        } catch (IOException | RuntimeException failure) {
            // Any failure, including a bad UUID key or a missing schema field, discards the
            // entries already loaded, so the store never runs on part of a file.
            entries.clear();
            YamlCheck.copyAside(file, Logger.getLogger("XPVaultEconomy"),
                    "could not be read (" + failure.getMessage() + ")");
        }
    }

    synchronized boolean record(UUID recipient, String payer, long amount) {
        if (amount <= 0L || (!entries.containsKey(recipient) && entries.size() >= MAX_PLAYERS)) return false;
        Stored old = entries.get(recipient);
        // Copies the payer map so the previous Stored value is not mutated.
        LinkedHashMap<String, Long> payers = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old.payers());
        String name = payer == null || payer.isBlank() ? "?" : payer;
        // After 64 distinct payer names, a new name is left out of the breakdown, while the count
        // and total below still grow.
        if (payers.containsKey(name) || payers.size() < 64) payers.merge(name, amount, Long::sum);
        entries.put(recipient, new Stored(old == null ? 1 : old.count() + 1, saturatedAdd(old == null ? 0L : old.total(), amount), payers));
        save();
        return true;
    }

    synchronized Summary take(UUID recipient) {
        Stored stored = entries.remove(recipient);
        // A recipient with no entry returns null without rewriting the file.
        if (stored == null) return null;
        save();
        return new Summary(stored.count(), stored.total(), stored.payers());
    }

    synchronized int size() { return entries.size(); }

    /**
     * Writes every entry under its UUID string inside a schema 1 document, the same shape the
     * constructor reads; with a null path the data lives only in memory.
     */
    private void save() {
        if (file == null) return;
        JsonObject players = new JsonObject();
        for (Map.Entry<UUID, Stored> entry : entries.entrySet()) players.add(entry.getKey().toString(), GSON.toJsonTree(entry.getValue()));
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.add("players", players);
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            files.write(file, root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    private static long saturatedAdd(long a, long b) {
        long sum = a + b;
        // Overflow shows as both operands differing in sign from the sum: Long.MAX_VALUE plus 1
        // wraps negative, so the result stays at Long.MAX_VALUE.
        return ((a ^ sum) & (b ^ sum)) < 0L ? Long.MAX_VALUE : sum;
    }
}
