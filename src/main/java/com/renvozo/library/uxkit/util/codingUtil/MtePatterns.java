package com.renvozo.library.uxkit.util.codingUtil;

import java.util.regex.Pattern;

/** Shared text patterns. */
public final class MtePatterns {

    /** One emoji or other character beyond the Basic Multilingual Plane: a surrogate pair. */
    public static final Pattern PATTERN_EMOJI_PLUS = Pattern.compile("[\\uD800-\\uDBFF][\\uDC00-\\uDFFF]");

    private MtePatterns() {
    }
}
