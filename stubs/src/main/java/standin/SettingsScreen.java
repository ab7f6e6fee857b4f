/* Stand-in server (not a real game server): prints settings sections and changes one entry. */
package standin;

import Vystorm.vystorm_core._uiMethods.settings.Setting;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.lang.Lang;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class SettingsScreen {
    private SettingsScreen() { }

    public static void show(Player player, String key, SettingsSection section) {
        StringBuilder out = new StringBuilder("Settings ").append(key).append(": ").append(Lang.resolve(section.title(), "en"));
        for (Setting setting : section.settings())
            out.append("\n  ").append(setting.id()).append(" = ").append(setting.get().apply(player))
                    .append("   (").append(Lang.resolve(setting.label(), "en")).append(')');
        Bukkit.getServer().print(player.getName(), out.toString());
    }
}
