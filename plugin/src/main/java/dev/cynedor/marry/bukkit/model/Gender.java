/*
 * Three gender values, each with a lowercase token, a capitalised display label, and lenient
 * parsing from typed text.
 */
package dev.cynedor.marry.bukkit.model;

public enum Gender {
    MALE("male"),
    FEMALE("female"),
    OTHER("other");

    private final String token;

    Gender(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }

    public String label() {
        // Built from the constant name, so MALE becomes "Male".
        return name().charAt(0) + name().substring(1).toLowerCase();
    }

    public static Gender parseOrNull(String raw) {
        if (raw == null) {
            return null;
        }
        // Trimming and lowercasing make " F " parse as FEMALE; unknown words and null give null
        // rather than throwing.
        String s = raw.trim().toLowerCase();
        switch (s) {
            case "male", "m":
                return MALE;
            case "female", "f":
                return FEMALE;
            case "other", "x", "nonbinary":
                return OTHER;
            default:
                return null;
        }
    }
}
