/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends OfflinePlayer, CommandSender, HumanEntity {
    Location getLocation();
    PlayerInventory getInventory();
    void playSound(Location location, Sound sound, float volume, float pitch);
    boolean isSneaking();
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    int getExpToLevel();
    void setTotalExperience(int total);
    PersistentDataContainer getPersistentDataContainer();
}
