/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.commands;

@FunctionalInterface
public interface CommandHandler {
    void run(CommandContext ctx);
}
