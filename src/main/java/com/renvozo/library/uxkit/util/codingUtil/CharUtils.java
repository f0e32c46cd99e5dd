/*
 * Classifies a single UTF-16 char by its Unicode block.
 */
package com.renvozo.library.uxkit.util.codingUtil;

/** Character classes. */
public final class CharUtils {

    private CharUtils() {
    }

    /** Whether c is a Chinese (CJK) character or CJK punctuation. */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        // && binds tighter than ||, so the last test takes general punctuation above U+2000:
        // U+201C counts, U+2000 does not. A surrogate half is in none of these blocks, so
        // characters outside the BMP never count.
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION && c > 0x2000;
    }
}
