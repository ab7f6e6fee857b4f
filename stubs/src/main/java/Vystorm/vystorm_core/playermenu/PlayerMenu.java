/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.playermenu;

public final class PlayerMenu {
    public enum Result { CLOSE }

    private PlayerMenu() { }
}
