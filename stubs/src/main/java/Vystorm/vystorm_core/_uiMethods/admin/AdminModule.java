/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.List;

public record AdminModule(String id, String title, String pluginName, String command, String permission, String description, List<AdminAction> actions) {
}
