/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.admin;

public record AdminAction(String id, String label, String permission, String fixedArgs, String hint, String example, boolean mutating) {
}
