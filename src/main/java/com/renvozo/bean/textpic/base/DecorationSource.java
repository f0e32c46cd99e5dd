/*
 * Lets a source supply a 9-patch decoration path and its padding array.
 */
package com.renvozo.bean.textpic.base;

/**
 * 装饰的来源
 */
public interface DecorationSource {
    String getDecoration9PatchPath();

    int[] getDecorationPadding();
}
