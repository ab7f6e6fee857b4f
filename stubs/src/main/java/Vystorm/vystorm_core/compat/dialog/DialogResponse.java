/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;

/** The values typed into a dialog, by input key. */
public record DialogResponse(Map<String, String> values) {
    public String getText(String key) { return values.get(key); }
    public Boolean getBoolean(String key) { return values.containsKey(key) ? Boolean.valueOf(values.get(key)) : null; }
}
