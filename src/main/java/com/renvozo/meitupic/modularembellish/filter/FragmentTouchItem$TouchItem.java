/*
 * Serializable record for one selectable text item with an id, a download time, a checked flag
 * that defaults to true and a local flag.
 */
package com.renvozo.meitupic.modularembellish.filter;

import java.io.Serializable;

public class FragmentTouchItem$TouchItem implements Serializable {
    public String text;
    public int id;
    protected String downloadedTime;
    //是否选中
    public boolean isChecked = true;
    public boolean isLocal;
}
