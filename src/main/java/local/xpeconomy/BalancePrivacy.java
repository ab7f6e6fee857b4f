/*
 * Tracks which players hide their balance, loaded once from a schema 1 JSON file of UUID strings
 * and kept as an immutable set. Any load failure marks the store unreadable. After that, hidden
 * reports every player as hidden and set refuses to write, so an unreadable file never exposes
 * balances and is never overwritten.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Local fail-closed balance visibility settings. */
final class BalancePrivacy {

    private final Path file;
    private final AtomicFilesInterface files;
    private Set<UUID> hidden = Set.of();
    private boolean readable = true;

    BalancePrivacy(Path file, AtomicFilesInterface files) {
        this.files = files;
        this.file = file;
        // A missing file is a normal start: the store is readable and nothing is hidden.
        if (!Files.exists(file)) return;
        try {
            if (Files.size(file) > 8_388_608L) throw new IOException("Privacy file too large");
            JsonObject document = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (document.get("schema").getAsInt() != 1) throw new IOException("Unknown privacy schema");
            Set<UUID> loaded = new HashSet<>();
            for (JsonElement element : document.getAsJsonArray("hidden")) loaded.add(UUID.fromString(element.getAsString()));
            hidden = Set.copyOf(loaded);
        } catch (IOException | RuntimeException failure) {
            // The set stays empty here, but with readable false, hidden() returns true for every
            // player.
            readable = false;
        }
    }

    boolean readable() { return readable; }

    boolean hidden(UUID player) {
        return !readable || hidden.contains(player);
    }

    void set(UUID player, boolean hide) throws IOException {
        if (!readable) throw new IOException("Privacy storage is unreadable; public balances stay hidden");
        Set<UUID> next = new HashSet<>(hidden);
        if (hide) next.add(player);
        else next.remove(player);
        JsonObject document = new JsonObject();
        document.addProperty("schema", 1);
        JsonArray values = new JsonArray();
        // Sorting the UUID strings makes the written file the same for the same set.
        next.stream().map(UUID::toString).sorted().forEach(values::add);
        document.add("hidden", values);
        files.write(file, document.toString().getBytes(StandardCharsets.UTF_8));
        // The in-memory set changes only after the write returns, so a failed write keeps the old
        // visibility.
        hidden = Set.copyOf(next);
    }
}
