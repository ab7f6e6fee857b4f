/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.List;
import java.util.function.Consumer;
import org.bukkit.entity.Player;

/** A settings section: its entries, who may see it and what leaving it does. */
public record SettingsSection(String id, String title, String description, String permission, List<Setting> settings,
                              Consumer<Player> onLeave) {
    public static SettingsSection player(String id, String title, String description, List<Setting> settings) {
        return new SettingsSection(id, title, description, null, settings, p -> { });
    }
}
