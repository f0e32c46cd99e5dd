package com.renvozo.meitupic.modularbeautify;

/**
 * One face's slider value (0-100) on the hairline screen; faces start from a copy of the default.
 */
public class IntensityValue {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public IntensityValue copy() {
        IntensityValue copy = new IntensityValue();
        copy.value = value;
        return copy;
    }
}
