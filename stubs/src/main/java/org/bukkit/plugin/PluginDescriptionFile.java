/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.plugin;

import java.util.Map;
import org.bukkit.permissions.Permission;

/** What plugin.yml declares: name, version, main class and permissions. */
public record PluginDescriptionFile(String name, String version, String main, Map<String, Permission> permissions) {
    public String getName() { return name; }
    public String getVersion() { return version; }
}
