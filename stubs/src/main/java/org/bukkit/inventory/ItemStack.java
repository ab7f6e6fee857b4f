/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount = 1;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return meta == null ? meta = new ItemMeta() : meta; }
}
