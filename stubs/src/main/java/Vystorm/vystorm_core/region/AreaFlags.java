/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.region;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

/** Flags by id; the console verb flag sets the value of the one area (allowed by default). */
public final class AreaFlags {
    private final Map<String, AreaFlag> registered = new ConcurrentHashMap<>();
    private final Map<String, Boolean> values = new ConcurrentHashMap<>();

    public AreaFlag register(Plugin owner, String id, AreaFlag.Kind kind, String nameRef, String descriptionRef) {
        AreaFlag flag = new AreaFlag(this, id, nameRef);
        registered.put(id, flag);
        return flag;
    }

    boolean value(String id) { return values.getOrDefault(id, true); }

    public boolean set(String id, boolean allowed) {
        if (!registered.containsKey(id)) return false;
        values.put(id, allowed);
        return true;
    }
}
