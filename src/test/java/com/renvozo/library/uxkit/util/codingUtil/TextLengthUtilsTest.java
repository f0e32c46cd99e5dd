/*
 * Wide characters count 1 and half-width ones 0.5 when the flag is true ("中文a" = 2.5); false
 * doubles each (5); a surrogate pair counts once; null gives 0.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextLengthUtilsTest {

    @Test
    public void wideCharactersCountWholeAndHalfWidthOnesHalf() {
        assertEquals(2.5f, TextLengthUtils.getTextLength("中文a", true), 0f);
        assertEquals(5f, TextLengthUtils.getTextLength("中文a", false), 0f);
        assertEquals(1f, TextLengthUtils.getTextLength("\uD83D\uDE00", true), 0f);
        assertEquals(0f, TextLengthUtils.getTextLength(null, true), 0f);
        assertEquals(3, CharCountUtils.getCharCount("中文a", true));
    }
}
