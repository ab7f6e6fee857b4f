/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.picker;

import java.util.UUID;

public record PickedPlayer(UUID id, String name) {
}
