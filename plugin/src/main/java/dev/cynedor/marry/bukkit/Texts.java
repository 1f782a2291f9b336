/*
 * Prepends a fixed MiniMessage-tagged prefix to message text by plain concatenation, without
 * parsing either part.
 */
package dev.cynedor.marry.bukkit;

public final class Texts {

    static final String PREFIX =
            "<light_purple>❤ Marry</light_purple> <dark_gray>▸</dark_gray> ";

    private Texts() {}

    public static String prefixed(String mini) {
        return PREFIX + mini;
    }
}
