/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Entries that write into the live config and save it through the saver. */
public final class ConfigSettings {
    private final Supplier<FileConfiguration> config;
    private final BooleanSupplier saver;
    private final List<Setting> settings = new ArrayList<>();

    private ConfigSettings(Supplier<FileConfiguration> config, BooleanSupplier saver) { this.config = config; this.saver = saver; }

    public static ConfigSettings of(Supplier<FileConfiguration> config, BooleanSupplier saver) { return new ConfigSettings(config, saver); }

    private ConfigSettings entry(String path, String label, String description, java.util.function.Function<String, Object> parse) {
        settings.add(new Setting(path, label, description, p -> String.valueOf(config.get().get(path)), (p, typed) -> {
            Object value;
            try {
                value = parse.apply(typed);
            } catch (RuntimeException e) {
                return "invalid value";
            }
            if (value == null) return "out of range";
            config.get().set(path, value);
            return saver.getAsBoolean() ? null : "not saved";
        }));
        return this;
    }

    public ConfigSettings integer(String path, String label, String description, int min, int max, int step) {
        return entry(path, label, description, t -> { int v = Integer.parseInt(t.trim()); return v < min || v > max ? null : v; });
    }

    public ConfigSettings decimal(String path, String label, String description, double min, double max, double step) {
        return entry(path, label, description, t -> { double v = Double.parseDouble(t.trim()); return v < min || v > max ? null : v; });
    }

    public ConfigSettings toggle(String path, String label, String description) {
        return entry(path, label, description, t -> t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false") ? Boolean.parseBoolean(t) : null);
    }

    public ConfigSettings text(String path, String label, String description, int maxLength) {
        return entry(path, label, description, t -> t.length() > maxLength ? null : t);
    }

    /** An entry of the caller's own; a successful change is saved like every other entry. */
    public ConfigSettings add(Setting setting) {
        settings.add(new Setting(setting.id(), setting.label(), setting.description(), setting.get(), (player, typed) -> {
            String error = setting.set().apply(player, typed);
            return error != null || saver.getAsBoolean() ? error : "not saved";
        }));
        return this;
    }

    public SettingsSection section(String id, String title, String description, String permission, Consumer<Player> onLeave) {
        return new SettingsSection(id, title, description, permission, List.copyOf(settings), onLeave);
    }
}
