package com.renvozo.library.uxkit.util.codingUtil;

/** Character classes for laying out text. */
public final class CharacterUtils {

    private CharacterUtils() {
    }

    public static boolean isChinese(char c) {
        return CharUtils.isChinese(c);
    }

    /** A half-width character stands apart from its neighbours in vertical text. */
    public static boolean needsSpacing(char c) {
        return !Character.isWhitespace(c) && !CharUtils.isChinese(c) && !Character.isSurrogate(c);
    }
}
