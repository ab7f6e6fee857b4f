/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.web;

/** The link a player was given, or null when the page could not be offered. */
public record WebOpenResult(String link) {
}
