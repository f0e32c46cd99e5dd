package com.renvozo.library.uxkit.util.codingUtil;

/** Text length as the input limits count it; see {@link TextLengthUtils}. */
public final class CharLengthUtil {

    private CharLengthUtil() {
    }

    /** Rounded to whole characters: two half-width characters count as one. */
    public static int countLength(CharSequence text, boolean inCharacters) {
        return Math.round(TextLengthUtils.getTextLength(text, inCharacters));
    }
}
