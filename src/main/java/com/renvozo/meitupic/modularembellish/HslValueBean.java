/*
 * Holds the three adjustment values for one color, each starting at INITIAL_VALUE (100), and reads
 * or writes them through an integer category code.
 */
package com.renvozo.meitupic.modularembellish;

import java.io.Serializable;

public class HslValueBean implements Serializable {

    public static final int INITIAL_VALUE = 100;

    public int saturation = INITIAL_VALUE;
    public int color_temperature = INITIAL_VALUE;
    public int lightness = INITIAL_VALUE;

    /**
     * Maps 18 to color_temperature, 19 to saturation and 20 to lightness; any other code returns
     * 0, and setProgress ignores it.
     */
    public int getProgress(int categoryType) {
        if (categoryType == 18) {
            return color_temperature;
        } else if (categoryType == 19) {
            return saturation;
        } else if (categoryType == 20) {
            return lightness;
        }
        return 0;
    }

    public void setProgress(int categoryType, int value) {
        if (categoryType == 18) {
            color_temperature = value;
        } else if (categoryType == 19) {
            saturation = value;
        } else if (categoryType == 20) {
            lightness = value;
        }
    }
}
