/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.inventory;

public class CraftingInventory {
    private final ItemStack[] matrix;
    private ItemStack result;

    public CraftingInventory(ItemStack[] matrix, ItemStack result) { this.matrix = matrix; this.result = result; }

    public ItemStack[] getMatrix() { return matrix.clone(); }
    public void setResult(ItemStack result) { this.result = result; }
    public ItemStack getResult() { return result; }
}
