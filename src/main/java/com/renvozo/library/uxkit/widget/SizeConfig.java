/*
 * Holds two mutable sizes, outerSize defaulting to 50 and innerSize to 45.
 */
package com.renvozo.library.uxkit.widget;

public class SizeConfig {
    public int outerSize = 50;
    public int innerSize = 45;
}
