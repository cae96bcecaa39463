/*
 * Joins key parts with a slash, skipping null and empty parts, so build("a", null, "b") gives
 * "a/b". display returns the text after the last slash, or the whole key when there is none.
 */
package com.apptimize;

/**
 * Store keys, made of their non-null, non-empty parts
 */
public class Keys {
    private static final String SEPARATOR = "/";

    public static String build(String... parts) {
        StringBuilder key = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                key.append(key.length() > 0 ? SEPARATOR : "").append(part);
            }
        }
        return key.toString();
    }

    // the name a person knows: the key's last part
    public static String display(String key) {
        return key.substring(key.lastIndexOf(SEPARATOR) + 1);
    }
}
