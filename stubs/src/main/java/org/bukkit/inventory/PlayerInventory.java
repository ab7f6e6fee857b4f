/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

/** 36 storage slots; slot 0 is the main hand. addItem fills free slots and returns what did not fit. */
public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public Map<Integer, ItemStack> addItem(ItemStack... items) {
        Map<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = firstFree();
            if (free < 0) left.put(i, items[i]);
            else slots[free] = items[i];
        }
        return left;
    }

    private int firstFree() {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null || slots[i].getType().isAir()) return i;
        return -1;
    }

    public ItemStack[] getStorageContents() { return slots.clone(); }
    public ItemStack getItemInMainHand() { return slots[0]; }
    public void setItemInMainHand(ItemStack item) { slots[0] = item; }
}
