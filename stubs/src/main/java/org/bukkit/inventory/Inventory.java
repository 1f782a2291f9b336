// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    /**
     * Returns what did not fit, keyed by the argument's index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
