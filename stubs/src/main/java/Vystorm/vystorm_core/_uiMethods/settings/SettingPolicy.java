/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.settings;

public final class SettingPolicy {
    public enum Activation { LIVE, RESTART }

    private SettingPolicy() { }
}
