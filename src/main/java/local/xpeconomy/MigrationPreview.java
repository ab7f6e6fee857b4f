/*
 * Checks a wallet file before migration by counting its accounts and summing their balances, then
 * stores a verified byte-for-byte backup. Legacy files are read as YAML with balances under
 * accounts.<uuid>.balance, and other files as JSON schema 1 under data.accounts.<uuid>.balance.
 * Any malformed key, balance or structure throws, so a preview exists only for a file that parsed
 * completely.
 */
package local.xpeconomy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

record MigrationPreview(int accounts, long xp, Path backup) {
    static MigrationPreview inspect(Path source, boolean legacy, Path backupDir)
            throws Exception {
        byte[] bytes = Files.readAllBytes(source);
        String text = new String(bytes, StandardCharsets.UTF_8);
        int count = 0; long total = 0;
        if (legacy) {
            var yaml = new YamlConfiguration(); yaml.loadFromString(text);
            var accounts = yaml.getConfigurationSection("accounts");
            if (accounts == null) throw new IOException("Missing accounts in " + source.getFileName());
            for (String raw : accounts.getKeys(false)) {
                // This only validates the key: a key that is not a UUID throws
                // IllegalArgumentException.
                UUID.fromString(raw);
                Object value = accounts.get(raw + ".balance");
                // Only whole numbers pass, since a YAML value such as 10.5 loads as a Double and
                // is rejected.
                if (!(value instanceof Long) && !(value instanceof Integer))
                    throw new IOException("Invalid balance for " + raw);
                total = add(total, ((Number) value).longValue());
                count++;
            }
        } else {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IOException("Unknown wallet schema");
            JsonObject accounts = root.getAsJsonObject("data").getAsJsonObject("accounts");
            for (var entry : accounts.entrySet()) {
                UUID.fromString(entry.getKey());
                total = add(total, entry.getValue().getAsJsonObject()
                        .get("balance").getAsBigDecimal().longValueExact());
                count++;
            }
        }

        // Backups are named by content hash, so identical sources share one file.
        Files.createDirectories(backupDir);
        byte[] hash = digest(bytes);
        String name = (legacy ? "legacy-" : "local-") + HexFormat.of().formatHex(hash) + ".yml";
        Path backup = backupDir.resolve(name);
        if (!Files.exists(backup)) {
            // Writing to a temp file and then moving it atomically means the hashed name never
            // points at a partial file; the finally block removes the temp file if the move
            // failed.
            Path temp = Files.createTempFile(backupDir, "wallet-", ".tmp");
            try { Files.write(temp, bytes); Files.move(temp, backup, StandardCopyOption.ATOMIC_MOVE); }
            finally { Files.deleteIfExists(temp); }
        }
        // Re-hashing also checks a backup that already existed under this name.
        if (!MessageDigest.isEqual(hash, digest(Files.readAllBytes(backup))))
            throw new IOException("Backup verification failed");
        return new MigrationPreview(count, total, backup);
    }

    private static long add(long total, long amount) throws IOException {
        // Each balance must lie between 0 and Integer.MAX_VALUE, and addExact makes an overflowing
        // total throw ArithmeticException.
        if (amount < 0 || amount > Integer.MAX_VALUE) throw new IOException("Balance outside wallet range");
        return Math.addExact(total, amount);
    }

    private static byte[] digest(byte[] bytes) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }
}
