/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() { super(new LinkedHashMap<>()); }
}
