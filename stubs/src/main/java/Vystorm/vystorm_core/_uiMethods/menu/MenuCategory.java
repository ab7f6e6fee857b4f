/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.menu;

public enum MenuCategory {
    ECONOMY;

    public String langKey() { return "category." + name().toLowerCase(java.util.Locale.ROOT); }
    public String group() { return name().toLowerCase(java.util.Locale.ROOT); }
}
