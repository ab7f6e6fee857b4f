/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

/** The config editor: files with their reload action, and per path a label, range, choices, activation or feature switch. */
public class ConfigEditorInterface {
    public record Entry(String label, String description, double min, double max, double step, Map<String, String> choices,
                        SettingPolicy.Activation activation, boolean feature) { }

    public record File(Plugin plugin, String file, Runnable reload, Map<String, Entry> entries) { }

    private final Map<Plugin, File> files = new LinkedHashMap<>();

    public synchronized void register(Plugin plugin, String file, Runnable reload) {
        files.put(plugin, new File(plugin, file, reload, new LinkedHashMap<>()));
    }

    private Entry at(Plugin plugin, String path) {
        File file = files.get(plugin);
        if (file == null) throw new IllegalStateException("register the file before its paths");
        return file.entries().computeIfAbsent(path, p -> new Entry(p, "", 0, 0, 0, Map.of(), SettingPolicy.Activation.LIVE, false));
    }

    private void put(Plugin plugin, String path, Entry entry) { files.get(plugin).entries().put(path, entry); }

    public synchronized void label(Plugin plugin, String path, String label, String description) {
        Entry e = at(plugin, path);
        put(plugin, path, new Entry(label, description, e.min(), e.max(), e.step(), e.choices(), e.activation(), e.feature()));
    }

    public synchronized void range(Plugin plugin, String path, double min, double max, double step) {
        Entry e = at(plugin, path);
        put(plugin, path, new Entry(e.label(), e.description(), min, max, step, e.choices(), e.activation(), e.feature()));
    }

    public synchronized void choices(Plugin plugin, String path, Map<String, String> choices) {
        Entry e = at(plugin, path);
        put(plugin, path, new Entry(e.label(), e.description(), e.min(), e.max(), e.step(), Map.copyOf(choices), e.activation(), e.feature()));
    }

    public synchronized void activation(Plugin plugin, String path, SettingPolicy.Activation activation) {
        Entry e = at(plugin, path);
        put(plugin, path, new Entry(e.label(), e.description(), e.min(), e.max(), e.step(), e.choices(), activation, e.feature()));
    }

    public synchronized void feature(Plugin plugin, String path, String label, String description) {
        Entry e = at(plugin, path);
        put(plugin, path, new Entry(label, description, e.min(), e.max(), e.step(), e.choices(), e.activation(), true));
    }

    public synchronized File file(Plugin plugin) { return files.get(plugin); }
}
