/*
 * Pairs a horizontal and a vertical location value for a tip. Both are fixed in the constructor,
 * no setter changes them, and toString prints both for logging.
 */
package com.renvozo.tips.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * 提示的位置信息
 */
@Keep
public class MTTipsLocation implements Serializable {

    private int horizontalLocation;

    private int verticalLocation;


    public MTTipsLocation(int horizontalLocation, int verticalLocation) {
        this.horizontalLocation = horizontalLocation;
        this.verticalLocation = verticalLocation;
    }


    public int getHorizontalLocation() {
        return horizontalLocation;
    }

    public int getVerticalLocation() {
        return verticalLocation;
    }

    @Override
    public String toString() {
        return "MTTipsLocation{" +
                "horizontalLocation=" + horizontalLocation +
                ", verticalLocation=" + verticalLocation +
                '}';
    }
}
