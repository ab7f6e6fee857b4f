/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.commands;

import java.util.List;

@FunctionalInterface
public interface Suggester {
    List<String> suggest(CommandContext ctx, String partial);
}
