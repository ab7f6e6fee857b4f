/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

/** The config editor: files with their reload action, and per path a label, range, choices, activation or feature switch. */
public class ConfigEditorInterface {
    /** What the editor knows of one path. */
    public static final class Entry {
        private String label;
        private double min;
        private double max;
        private double step;
        private Map<String, String> choices = Map.of();
        private SettingPolicy.Activation activation = SettingPolicy.Activation.LIVE;
        private boolean feature;

        Entry(String path) { this.label = path; }

        public String label() { return label; }
        public SettingPolicy.Activation activation() { return activation; }
        public boolean feature() { return feature; }

        /** Null when the value fits the declared choices, range and step, else what it must be. */
        public String refuse(Object value) {
            if (!choices.isEmpty() && !choices.containsKey(String.valueOf(value))) return "one of " + String.join(", ", choices.keySet());
            if (step == 0) return null;
            double number = value instanceof Number n ? n.doubleValue() : Double.NaN;
            double steps = (number - min) / step;
            if (!(number >= min && number <= max)) return "a number from " + plain(min) + " to " + plain(max);
            return Math.abs(steps - Math.rint(steps)) > 1e-9 ? "a multiple of " + plain(step) + " from " + plain(min) : null;
        }

        private static String plain(double number) { return java.math.BigDecimal.valueOf(number).stripTrailingZeros().toPlainString(); }
    }

    public record File(Plugin plugin, String file, Runnable reload, Map<String, Entry> entries) { }

    private final Map<Plugin, File> files = new LinkedHashMap<>();

    public synchronized void register(Plugin plugin, String file, Runnable reload) {
        files.put(plugin, new File(plugin, file, reload, new LinkedHashMap<>()));
    }

    private Entry at(Plugin plugin, String path) {
        File file = files.get(plugin);
        if (file == null) throw new IllegalStateException("register the file before its paths");
        return file.entries().computeIfAbsent(path, Entry::new);
    }

    public synchronized void label(Plugin plugin, String path, String label, String description) {
        at(plugin, path).label = label;
    }

    public synchronized void range(Plugin plugin, String path, double min, double max, double step) {
        Entry entry = at(plugin, path);
        entry.min = min;
        entry.max = max;
        entry.step = step;
    }

    public synchronized void choices(Plugin plugin, String path, Map<String, String> choices) {
        at(plugin, path).choices = new LinkedHashMap<>(choices);
    }

    public synchronized void activation(Plugin plugin, String path, SettingPolicy.Activation activation) {
        at(plugin, path).activation = activation;
    }

    public synchronized void feature(Plugin plugin, String path, String label, String description) {
        label(plugin, path, label, description);
        at(plugin, path).feature = true;
    }

    public synchronized File file(Plugin plugin) { return files.get(plugin); }
}
