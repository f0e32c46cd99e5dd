package com.renvozo.library.uxkit.util.codingUtil;

/** Text length as a whole count; see {@link TextLengthUtils}. */
public final class CharCountUtils {

    private CharCountUtils() {
    }

    /** Characters (half-width rounded up) when inCharacters is true, else half-width units. */
    public static int getCharCount(CharSequence text, boolean inCharacters) {
        return (int) Math.ceil(TextLengthUtils.getTextLength(text, inCharacters));
    }
}
