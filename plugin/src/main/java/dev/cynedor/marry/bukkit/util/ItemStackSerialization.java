/*
 * Converts ItemStack arrays to and from Base64 text through Bukkit object streams. encode writes
 * the array length followed by each element, and decode reads that layout back into an array whose
 * size the caller chooses. Any stream or format failure is rethrown as IllegalStateException.
 */
package dev.cynedor.marry.bukkit.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemStackSerialization {

    private ItemStackSerialization() {
    }

    public static String encode(ItemStack[] items) {
        if (items == null) {
            // A null array encodes as zero elements, so decoding it gives an all-null array.
            items = new ItemStack[0];
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeInt(items.length);
            for (ItemStack item : items) {
                dataOutput.writeObject(item);
            }
            // Closing flushes the object stream, so the byte array taken next holds every written
            // object.
            dataOutput.close();
            return new String(Base64.getEncoder().encode(outputStream.toByteArray()), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to encode item stacks.", exception);
        }
    }

    public static ItemStack[] decode(String raw, int expectedSize) {
        if (raw == null || raw.trim().isEmpty()) {
            // Blank or null text yields an all-null array of the requested size instead of an
            // error.
            return empty(expectedSize);
        }
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(raw.trim()));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
            int length = dataInput.readInt();
            ItemStack[] items = new ItemStack[expectedSize];
            // Stops at whichever is smaller: stored length 41 with expectedSize 36 keeps the first
            // 36, and shorter data leaves the trailing slots null.
            for (int i = 0; i < length && i < expectedSize; i++) {
                Object read = dataInput.readObject();
                // Null elements or objects of another type leave that slot null.
                if (read instanceof ItemStack) {
                    items[i] = (ItemStack) read;
                }
            }
            dataInput.close();
            return items;
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to decode item stacks.", exception);
        }
    }

    private static ItemStack[] empty(int size) {
        return new ItemStack[size];
    }
}
