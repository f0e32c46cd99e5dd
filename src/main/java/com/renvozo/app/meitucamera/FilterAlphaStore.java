package com.renvozo.app.meitucamera;

import java.util.HashMap;

/**
 * Sub-filter strengths remembered on the post-process page, by filter key; currentKey names the
 * filter shown.
 */
public class FilterAlphaStore {

    public static final HashMap<Long, Integer> alphaMap = new HashMap<>();

    public static long currentKey;
}
