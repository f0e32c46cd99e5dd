package com.renvozo.library.uxkit.util.codingUtil;

/**
 * Measures text as the app's input limits count it: a full-width character (CJK, emoji, anything
 * beyond Latin-1) is one character and a half-width one (ASCII, Latin-1) half of one.
 */
public final class TextLengthUtils {

    private TextLengthUtils() {
    }

    /**
     * The length in characters (half-width counting 0.5) when inCharacters is true, else in
     * half-width units (full-width counting 2). Null measures 0.
     */
    public static float getTextLength(CharSequence text, boolean inCharacters) {
        if (text == null) {
            return 0f;
        }
        float units = 0f;
        for (int i = 0; i < text.length(); ) {
            int codePoint = Character.codePointAt(text, i);
            i += Character.charCount(codePoint);
            units += codePoint > 0xFF ? 2f : 1f;
        }
        return inCharacters ? units / 2f : units;
    }
}
