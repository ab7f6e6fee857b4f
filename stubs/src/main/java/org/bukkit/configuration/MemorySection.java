/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section over nested maps; dotted paths walk into the maps. */
public class MemorySection implements ConfigurationSection {
    protected Map<String, Object> map;

    protected MemorySection(Map<String, Object> map) { this.map = map; }

    /**
     * An empty path looks up the key "" here, whereas Bukkit's MemorySection returns the section
     * itself for an empty path.
     */
    @Override public Object get(String path) {
        Object at = map;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> m)) return null;
            at = m.get(part);
        }
        return at;
    }

    @SuppressWarnings("unchecked")
    @Override public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> at = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = at.get(parts[i]);
            if (!(next instanceof Map)) { next = new LinkedHashMap<String, Object>(); at.put(parts[i], next); }
            at = (Map<String, Object>) next;
        }
        if (value == null) at.remove(parts[parts.length - 1]);
        else at.put(parts[parts.length - 1], value);
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(map, "", deep, keys);
        return keys;
    }

    private static void collect(Map<?, ?> map, String prefix, boolean deep, Set<String> keys) {
        map.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof Map<?, ?> inner) collect(inner, prefix + key + ".", true, keys);
        });
    }

    @SuppressWarnings("unchecked")
    @Override public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> inner ? new MemorySection((Map<String, Object>) inner) : null;
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof Map ? fallback : value.toString();
    }
    @Override public long getLong(String path, long fallback) { return get(path) instanceof Number n ? n.longValue() : fallback; }
    @Override public int getInt(String path, int fallback) { return get(path) instanceof Number n ? n.intValue() : fallback; }
    @Override public double getDouble(String path, double fallback) { return get(path) instanceof Number n ? n.doubleValue() : fallback; }
    @Override public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean b ? b : fallback; }
    @Override public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }
    /**
     * Keeps every non-null item through toString, whereas Bukkit's version keeps only strings and
     * primitive wrappers and drops nested maps or lists.
     */
    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (getList(path) instanceof List<?> list) for (Object item : list) if (item != null) out.add(item.toString());
        return out;
    }
}
