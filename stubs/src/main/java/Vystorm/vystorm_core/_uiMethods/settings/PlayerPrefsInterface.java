/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Preferences per plug-in and player, kept in one file so that they last across a restart. */
public class PlayerPrefsInterface {
    private static final Gson GSON = new Gson();
    private final Path file;
    private final Map<String, String> values;

    public PlayerPrefsInterface(Path file) {
        this.file = file;
        Map<String, String> read = null;
        try {
            if (Files.isRegularFile(file)) read = GSON.fromJson(Files.readString(file), new TypeToken<TreeMap<String, String>>() { }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        values = read == null ? new TreeMap<>() : read;
    }

    private static String key(Plugin plugin, Player player, String key) { return plugin.getName() + "/" + player.getUniqueId() + "/" + key; }

    private synchronized String get(Plugin plugin, Player player, String key) { return values.get(key(plugin, player, key)); }

    private synchronized void put(Plugin plugin, Player player, String key, String value) {
        if (value == null) values.remove(key(plugin, player, key));
        else values.put(key(plugin, player, key), value);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(values), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public double number(Plugin plugin, Player player, String key, double fallback) {
        String value = get(plugin, player, key);
        try {
            return value == null ? fallback : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public void setNumber(Plugin plugin, Player player, String key, double value) { put(plugin, player, key, Double.toString(value)); }

    public String text(Plugin plugin, Player player, String key, String fallback) {
        String value = get(plugin, player, key);
        return value == null ? fallback : value;
    }

    public void setText(Plugin plugin, Player player, String key, String value) { put(plugin, player, key, value); }

    public boolean bool(Plugin plugin, Player player, String key, boolean fallback) {
        String value = get(plugin, player, key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    public void setBool(Plugin plugin, Player player, String key, boolean value) { put(plugin, player, key, Boolean.toString(value)); }

    public void clear(Plugin plugin, Player player, String key) { put(plugin, player, key, null); }

    /** A settings toggle over one boolean preference. */
    public Setting toggle(Plugin plugin, String key, String label, String description, boolean defaultEnabled) {
        return Setting.toggle(key, label, description, p -> bool(plugin, p, key, defaultEnabled), (p, value) -> {
            setBool(plugin, p, key, value);
            return null;
        });
    }
}
