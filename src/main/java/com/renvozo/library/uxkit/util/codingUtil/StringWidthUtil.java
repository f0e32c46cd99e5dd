package com.renvozo.library.uxkit.util.codingUtil;

/** Text length as the input limits count it; see {@link TextLengthUtils}. */
public final class StringWidthUtil {

    private StringWidthUtil() {
    }

    public static float calculateWidth(CharSequence text, boolean inCharacters) {
        return TextLengthUtils.getTextLength(text, inCharacters);
    }
}
