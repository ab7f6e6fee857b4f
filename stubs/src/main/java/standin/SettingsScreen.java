/* Stand-in server (not a real game server): prints settings sections and the config editor, and changes one entry. */
package standin;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core._uiMethods.settings.Setting;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.lang.Lang;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class SettingsScreen {
    private SettingsScreen() { }

    private static boolean visible(Player player, SettingsSection section) {
        return section.permission() == null || player.hasPermission(section.permission());
    }

    public static void show(Player player, String key, SettingsSection section) {
        StringBuilder out = new StringBuilder("Settings ").append(key).append(": ").append(Lang.resolve(section.title(), "en"));
        for (Setting setting : section.settings())
            out.append("\n  ").append(setting.id()).append(" = ").append(setting.get().apply(player))
                    .append("   (").append(Lang.resolve(setting.label(), "en")).append(')');
        Bukkit.getServer().print(player.getName(), out.toString());
    }

    /** Every section the player sees, then the config editor of each plug-in for operators. */
    public static void list(Player player) {
        var settings = CoreApi.api().orElseThrow().settings();
        settings.sections().forEach((key, section) -> { if (visible(player, section)) show(player, key, section); });
        if (!player.isOp()) return;
        for (JavaPlugin plugin : Bukkit.getPluginManager().getPlugins()) {
            ConfigEditorInterface.File file = settings.config().file(plugin);
            if (file == null) continue;
            StringBuilder out = new StringBuilder("Config editor config:" + plugin.getName() + " (" + file.file() + "):");
            file.entries().forEach((path, entry) -> out.append("\n  ").append(path).append(" = ").append(plugin.getConfig().get(path))
                    .append("   (").append(Lang.resolve(entry.label(), "en")).append(entry.feature() ? ", switch" : "")
                    .append(entry.activation() == Vystorm.vystorm_core._uiMethods.settings.SettingPolicy.Activation.RESTART ? ", restart" : "")
                    .append(')'));
            Bukkit.getServer().print(player.getName(), out.toString());
        }
    }

    /** Changes one entry; leaving the section afterwards runs its close action. */
    public static void change(Player player, String sectionKey, String id, String value) {
        var settings = CoreApi.api().orElseThrow().settings();
        if (sectionKey.startsWith("config:")) {
            JavaPlugin plugin = (JavaPlugin) Bukkit.getPluginManager().getPlugin(sectionKey.substring(7));
            ConfigEditorInterface.File file = plugin == null || !player.isOp() ? null : settings.config().file(plugin);
            if (file == null || !file.entries().containsKey(id)) { Bukkit.getServer().print("server", "No config entry " + id); return; }
            Object typed = value.equals("true") || value.equals("false") ? (Object) Boolean.parseBoolean(value) : parse(value);
            String refused = file.entries().get(id).refuse(typed);
            if (refused != null) { Bukkit.getServer().print(player.getName(), "Error: " + id + " must be " + refused); return; }
            plugin.getConfig().set(id, typed);
            plugin.saveConfig();
            file.reload().run();
            Bukkit.getServer().print(player.getName(), "Saved " + id + " = " + typed);
            return;
        }
        SettingsSection section = settings.sections().get(sectionKey);
        Setting setting = section == null || !visible(player, section) ? null
                : section.settings().stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
        if (setting == null) { Bukkit.getServer().print("server", "No setting " + sectionKey + " " + id); return; }
        String error = setting.set().apply(player, value);
        Bukkit.getServer().print(player.getName(), error == null ? "Saved " + id + " = " + setting.get().apply(player) : "Error: " + error);
        section.onLeave().accept(player);
    }

    private static Object parse(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException again) {
                return value;
            }
        }
    }

}
