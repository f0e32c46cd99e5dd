/*
 * Links a view id to the view id that animates with it and to a long unique id. All three are
 * fixed at construction.
 */
package com.renvozo.tips.entity;

import androidx.annotation.IdRes;
import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * 提示的表
 */
@Keep
public class MTTipsTable implements Serializable {

    @IdRes
    private int viewId;

    @IdRes
    private int bindAnimViewId;

    private long uniqueId;

    /**
     * This form uses the view as its own animation view, so getBindAnimViewId returns the same
     * value as getViewId.
     */
    public MTTipsTable(@IdRes int viewId, long uniqueId) {
        this(viewId, viewId, uniqueId);
    }

    public MTTipsTable(@IdRes int viewId, @IdRes int bindAnimViewId, long uniqueId) {
        this.viewId = viewId;
        this.bindAnimViewId = bindAnimViewId;
        this.uniqueId = uniqueId;
    }

    public int getBindAnimViewId() {
        return bindAnimViewId;
    }

    /**
     * Returns the unique id, not either view id.
     */
    public long getId() {
        return uniqueId;
    }

    public int getViewId() {
        return viewId;
    }
}
