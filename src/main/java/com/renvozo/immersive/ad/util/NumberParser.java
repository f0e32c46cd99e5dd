package com.renvozo.immersive.ad.util;

/** Numbers from header text. */
public final class NumberParser {

    private NumberParser() {
    }

    /** 0 for null or text that is not a number. */
    public static long parseLong(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
