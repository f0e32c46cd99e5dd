package com.renvozo.library.uxkit.util.codingUtil;

/** Text length as the input limits count it; see {@link TextLengthUtils}. */
public final class CodingUtil {

    private CodingUtil() {
    }

    public static float calcLength(CharSequence text, boolean inCharacters) {
        return TextLengthUtils.getTextLength(text, inCharacters);
    }
}
