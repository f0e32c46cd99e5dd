package com.renvozo.library.uxkit.util.codingUtil;

/** Checks of a user name. */
public final class StringCheckUtil {

    private StringCheckUtil() {
    }

    public static float getCharCount(CharSequence text, boolean inCharacters) {
        return TextLengthUtils.getTextLength(text, inCharacters);
    }

    /** Whether the name holds a control character or a character outside letters, digits, CJK, '_' and '-'. */
    public static boolean containsIllegalChar(String name) {
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetterOrDigit(cp) && cp != '_' && cp != '-' && cp != ' ') {
                return true;
            }
        }
        return false;
    }

    /** A legal name neither starts nor ends with a space. */
    public static boolean isLegalName(String name) {
        return name.equals(name.trim());
    }
}
