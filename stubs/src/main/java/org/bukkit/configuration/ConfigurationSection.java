/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Object get(String path);
    Set<String> getKeys(boolean deep);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String fallback);
    long getLong(String path, long fallback);
    int getInt(String path, int fallback);
    double getDouble(String path, double fallback);
    boolean getBoolean(String path, boolean fallback);
    List<?> getList(String path);
    List<String> getStringList(String path);
    void set(String path, Object value);
}
