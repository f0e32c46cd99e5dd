/*
 * Holds one int that can be changed in place; copy returns a new holder with the same value.
 */
package com.renvozo.meitupic.modularbeautify;

public class MutableInt {
    int value;

    public MutableInt copy() {
        MutableInt mutableInt = new MutableInt();
        mutableInt.setValue(value);
        return mutableInt;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
