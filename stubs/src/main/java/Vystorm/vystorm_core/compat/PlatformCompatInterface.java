/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import standin.Chat;

/** Messages, action bar, cached players and item meta on the stand-in server. */
public class PlatformCompatInterface {
    public void sendMessage(CommandSender sender, Component message) { Chat.show(sender, message); }

    public void sendActionBar(Player player, Component message) {
        Bukkit.getServer().print(player.getName(), "(action bar) " + Chat.plain(message));
    }

    /** A player the server has seen under this name, or null. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return Bukkit.getServer().knownPlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void editMeta(ItemStack item, Consumer<ItemMeta> edit) { edit.accept(item.getItemMeta()); }
    public void displayName(ItemMeta meta, Component name) { meta.displayName(name); }
    public void lore(ItemMeta meta, List<Component> lore) { meta.lore(lore); }
}
