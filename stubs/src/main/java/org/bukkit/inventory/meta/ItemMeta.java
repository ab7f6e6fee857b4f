/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Component displayName;
    private List<Component> lore = List.of();
    private Boolean glint;
    private Integer maxStackSize;

    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    public void setMaxStackSize(Integer maxStackSize) { this.maxStackSize = maxStackSize; }
    public void displayName(Component name) { this.displayName = name; }
    public Component displayName() { return displayName; }
    /**
     * The stored lore is never null: with none set, or after lore(null), lore() gives an empty
     * list, where Paper's ItemMeta.lore() gives null.
     */
    public void lore(List<Component> lore) { this.lore = lore == null ? List.of() : List.copyOf(lore); }
    public List<Component> lore() { return lore; }
    public Boolean glint() { return glint; }
    public Integer maxStackSize() { return maxStackSize; }
}
