/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._parsersDebuggerEtc.debugger;

import java.util.logging.Level;
import org.bukkit.Bukkit;

/** Debug lines go to the server log of the core. */
public final class DebugMessages {
    private DebugMessages() { }

    public static void mid(String message) { log(Level.INFO, message, null); }
    public static void high(String message) { log(Level.WARNING, message, null); }
    public static void high(String message, Throwable error) { log(Level.WARNING, message, error); }

    private static void log(Level level, String message, Throwable error) {
        Bukkit.getPluginManager().getPlugin("vystorm_core").getLogger().log(level, message, error);
    }
}
