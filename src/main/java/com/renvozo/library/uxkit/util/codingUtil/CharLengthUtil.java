package com.renvozo.library.uxkit.util.codingUtil;

/** Text length as the input limits count it; see {@link TextLengthUtils}. */
public final class CharLengthUtil {

    private CharLengthUtil() {
    }

    public static float countLength(CharSequence text, boolean inCharacters) {
        return TextLengthUtils.getTextLength(text, inCharacters);
    }
}
