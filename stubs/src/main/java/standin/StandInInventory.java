// Stand-in for a Bukkit server's inventories (none can be had here). Chests and player inventories
// share this class; for a player the item in hand is slot 0.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInInventory implements PlayerInventory {
    private final ItemStack[] slots;
    private final String title;

    StandInInventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    @Override
    public void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        // A longer array is cut to fit here, where Bukkit throws IllegalArgumentException; a
        // shorter one leaves the slots past its end empty.
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length));
    }

    /**
     * Tops up stacks of the same material first, then fills empty slots, 64 to a stack.
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                    ItemStack there = slots[slot];
                    if (pass == 0 && there != null && there.getType() == items[i].getType()) {
                        int moved = Math.min(remaining, there.getMaxStackSize() - there.getAmount());
                        there.setAmount(there.getAmount() + Math.max(0, moved));
                        remaining -= Math.max(0, moved);
                    } else if (pass == 1 && there == null) {
                        slots[slot] = new ItemStack(items[i].getType(), Math.min(remaining, items[i].getMaxStackSize()));
                        remaining -= slots[slot].getAmount();
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack getItemInHand() {
        // Bukkit reads the held hotbar slot instead, which can be any of 0 to 8.
        return slots[0];
    }

    @Override
    public void setItemInHand(ItemStack item) {
        slots[0] = item;
    }

    /**
     * The title, then the filled slots.
     */
    @Override
    public String toString() {
        return title + ": " + describe();
    }

    /**
     * "slot=MATERIAL xN" for every filled slot.
     */
    String describe() {
        StringBuilder out = new StringBuilder();
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                out.append(out.length() == 0 ? "" : ", ").append(slot).append('=').append(slots[slot]);
            }
        }
        return out.length() == 0 ? "empty" : out.toString();
    }
}
