// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInHand();

    void setItemInHand(ItemStack item);
}
