package com.renvozo.meitupic.modularembellish;

/**
 * The hues that the HSL and split-tone panels adjust. DULL_RED stays last: the split-tone values
 * keep one slot per constant before it.
 */
public enum ColorType {
    RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE, DULL_RED
}
