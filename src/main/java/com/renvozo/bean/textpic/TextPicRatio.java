/*
 * Lists the two supported aspect ratios with their width-to-height value, and converts them to and
 * from strings such as "1:1" and "9:16".
 */
package com.renvozo.bean.textpic;

public enum TextPicRatio {
    /**
     * 1:1
     */
    RATIO_1_1(1),
    /**
     * 9:16
     */
    RATIO_9_16(9f / 16f);

    public final float whRatio;

    TextPicRatio(float whRatio) {
        this.whRatio = whRatio;
    }

    public static TextPicRatio getRatio(String ratio) {
        if (ratio.equals(RATIO_1_1.toString())) {
            return RATIO_1_1;
        } else {
            return RATIO_9_16;
        }
    }

    @Override
    public String toString() {
        // RATIO_9_16 becomes "9_16", then "9:16".
        return super.toString().replace("RATIO_", "").replace("_", ":");
    }
}
