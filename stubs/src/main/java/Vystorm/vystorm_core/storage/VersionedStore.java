/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

/** A JSON document {"schema": N, "data": ...}, written atomically. */
public final class VersionedStore<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path file;
    private final Class<T> type;
    private final int schema;
    private final Supplier<T> defaults;
    private final AtomicFilesInterface files;

    public VersionedStore(Path file, Class<T> type, int schema, Supplier<T> defaults, AtomicFilesInterface files) {
        this.file = file;
        this.type = type;
        this.schema = schema;
        this.defaults = defaults;
        this.files = files;
    }

    /** Reads the document; a missing file gives the defaults, an unreadable one throws. */
    public T load() {
        if (!Files.isRegularFile(file)) return defaults.get();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement data = root.get("data");
            T value = data == null || data.isJsonNull() ? null : GSON.fromJson(data, type);
            return value == null ? defaults.get() : value;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            throw new IllegalStateException(file.getFileName() + " is not a readable store: " + e.getMessage(), e);
        }
    }

    public void save(T value) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", schema);
        root.add("data", GSON.toJsonTree(value));
        try {
            files.write(file, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int schema() { return schema; }
}
