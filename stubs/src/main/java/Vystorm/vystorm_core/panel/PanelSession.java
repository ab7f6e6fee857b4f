/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.panel;

import java.util.HashMap;
import java.util.Map;

/** Per-player state of an open panel. */
public final class PanelSession {
    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key) { return values.get(key); }
    public void put(String key, Object value) { values.put(key, value); }
    public void remove(String key) { values.remove(key); }
}
