package com.renvozo.album2.picker;

import java.io.Serializable;

/**
 * The picture part of a picker formula; PickerInfoBean clones it with the formula.
 */
public class ImageInfoBean implements Serializable, Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
