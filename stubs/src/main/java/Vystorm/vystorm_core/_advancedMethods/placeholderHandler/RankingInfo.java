/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

public record RankingInfo(String label, String description) {
    public static RankingInfo of(String label, String description) { return new RankingInfo(label, description); }
}
