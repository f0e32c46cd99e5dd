/*
 * String tests that return false instead of throwing when a string argument is null, plus a
 * pass-through to TextLengthUtils for the length the input limits count.
 */
package com.renvozo.library.uxkit.util.codingUtil;

/** String tests and the input-limit length. */
public final class StringUtils {

    private StringUtils() {
    }

    public static float getTextLength(CharSequence text, boolean inCharacters) {
        return TextLengthUtils.getTextLength(text, inCharacters);
    }

    /** Whether s is non-empty and holds only the digits 0-9. */
    public static boolean isDigits(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // This compares char codes, so only the ASCII digits pass; full-width or other Unicode
            // digits make the result false.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean contains(String s, char c) {
        return s != null && s.indexOf(c) >= 0;
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }
}
