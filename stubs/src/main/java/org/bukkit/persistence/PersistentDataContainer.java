/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.persistence;

import java.util.Map;
import java.util.TreeMap;
import org.bukkit.NamespacedKey;

/** Values by key; kept as a map of "namespace:key" to value so that it can be saved and printed. */
public class PersistentDataContainer {
    private final Map<String, Object> values = new TreeMap<>();

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return values.containsKey(key.toString()); }

    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        if (type == PersistentDataType.LONG && value instanceof Number n) return (C) Long.valueOf(n.longValue());
        return (C) value;
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key.toString(), value); }

    public void remove(NamespacedKey key) { values.remove(key.toString()); }

    public Map<String, Object> values() { return values; }
}
