package com.renvozo.library.uxkit.util.codingUtil;

/** Text length as the input limits count it; see {@link TextLengthUtils}. */
public final class TextCounter {

    private TextCounter() {
    }

    public static float measure(CharSequence text, boolean inCharacters) {
        return TextLengthUtils.getTextLength(text, inCharacters);
    }
}
