/*
 * Both methods return their argument unchanged, null included.
 */
package com.renvozo.meitupic.modularembellish;

public class TextPassthrough
{
    public static String normalizeText(String s)
    {
        return s;
    }

    public static String normalizeTextAlt(String s)
    {
        return s;
    }
}
