/*
 * Gson-mapped bean for an A/B setting. AB_EXPR is filled under its own field name. The int field
 * is read from the JSON key written in its @SerializedName annotation, not from its field name.
 */
package com.renvozo.meitupic.modularcloudfilter.bean;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;
import com.renvozo.webview.utils.UnProguard;

import java.io.Serializable;
import java.util.List;

@SuppressLint("ClassNameUpperCameCase")
public class CloudABBean implements UnProguard, Serializable {
    private List<Integer> AB_EXPR;

    /**
     * The annotation value is the exact JSON key to match, spaces included.
     */
    @SerializedName("ABCode         AB_CTRL")
    private int _$ABCodeAB_CTRL42;

    public List<Integer> getAB_EXPR() {
        return AB_EXPR;
    }

    public void setAB_EXPR(List<Integer> AB_EXPR) {
        this.AB_EXPR = AB_EXPR;
    }

    public int get_$ABCodeAB_CTRL42() {
        return _$ABCodeAB_CTRL42;
    }

    public void set_$ABCodeAB_CTRL42(int _$ABCodeAB_CTRL42) {
        this._$ABCodeAB_CTRL42 = _$ABCodeAB_CTRL42;
    }
}
