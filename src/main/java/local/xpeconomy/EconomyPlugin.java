/*
 * Entry point that chooses between the full economy mode and a lite fallback. The full mode is
 * used only when the vystorm_core plugin is present, enabled and at a supported version. Enable
 * and disable calls are forwarded to the chosen Mode.
 */
package local.xpeconomy;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyPlugin extends JavaPlugin {
    private Mode mode;

    /** Returns the active full mode; null means LiteMode is active. */
    public Object fullPlugin() {
        // After onDisable, mode is null, so this returns null even though LiteMode is not active.
        return mode instanceof LiteMode ? null : mode;
    }

    @Override public void onEnable() {
        Plugin core = getServer().getPluginManager().getPlugin("vystorm_core");
        mode = select(this, core);
        mode.onEnable();
    }

    static Mode select(JavaPlugin owner, Plugin core) {
        return core != null && core.isEnabled() && supported(core.getDescription().getVersion())
                ? new XPVaultEconomy(owner) : new LiteMode(owner);
    }

    static boolean supported(String version) {
        if (version == null) return false;
        // A pre-release or build suffix is cut first. For example, 0.65.2-SNAPSHOT becomes 0.65.2,
        // then [0, 65, 2], which passes because 65 >= 65; 0.64 fails and 1.0 passes.
        String[] parts = version.split("[-+]", 2)[0].split("\\.", -1);
        if (parts.length < 2 || parts.length > 3) return false;
        for (String part : parts) if (!part.matches("[0-9]+")) return false;
        try {
            return Integer.parseInt(parts[0]) > 0 || Integer.parseInt(parts[1]) >= 65;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    @Override public void onDisable() {
        if (mode != null) mode.onDisable();
        mode = null;
    }

    interface Mode {
        void onEnable();
        void onDisable();
    }
}
