/*
 * Caches view lookups over a set of root views. Main roots are kept by id in one SparseArray and
 * searched on demand, while each wrapped view and each child found later is stored in a second
 * cache keyed by id. findViewById consults that cache before walking the roots, and setUi or
 * clearViewRef replace or empty both indexes.
 */
package com.renvozo.library.uxkit.util.divideUX;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.CallSuper;

/**
 * UI包装类，常用于加速控件的引用查询。
 * <p>
 */
@SuppressWarnings({"WeakerAccess", "unchecked", "unused"})
public class WrappedUi {

    protected String ownerTag;

    protected SparseArray<View> mLayoutIdToRootViewIndex = new SparseArray<>();

    protected SparseArray<View> mIdToSubViewIndex = new SparseArray<>();

    public WrappedUi() {

    }

    public WrappedUi(String ownerTag) {
        this.ownerTag = ownerTag;
    }

    public void clearViewRef() {
        mLayoutIdToRootViewIndex.clear();
        mIdToSubViewIndex.clear();
    }

    public final View findViewById(int viewId) {
        View viewCache = mIdToSubViewIndex.get(viewId);

        if (viewCache != null) {
            return viewCache;
        }
        // Roots are searched in ascending id order, and the first hit is cached so later calls
        // skip the tree walk; a miss is not cached.
        for (int i = 0; i < mLayoutIdToRootViewIndex.size(); ++i) {
            View rootView = mLayoutIdToRootViewIndex.valueAt(i);
            if (rootView != null) {
                viewCache = rootView.findViewById(viewId);
            }
            if (viewCache != null) {
                mIdToSubViewIndex.put(viewId, viewCache);
                break;
            }
        }
        return viewCache;
    }

    public WrappedUi setUi(WrappedUi another) {
        if (another != null) {
            // The arrays are copied but the views are not, so both wrappers index the same View
            // objects separately.
            mLayoutIdToRootViewIndex = another.mLayoutIdToRootViewIndex.clone();
            mIdToSubViewIndex = another.mIdToSubViewIndex.clone();
        }
        return this;
    }

    public final WrappedUi wrapUi(int layoutId, View rootView) {
        return wrapUi(layoutId, rootView, false);
    }

    public final WrappedUi wrapUi(boolean on, View rootView) {
        return on ? wrapUi(rootView) : this;
    }

    public final WrappedUi wrapUi(View rootView) {
        return wrapUi(rootView, false);
    }

    public final WrappedUi wrapUi(View rootView, boolean mainRoot) {
        // A null view goes on as id -1, which the three-argument overload ignores.
        if (rootView != null && rootView.getId() == -1) {
            throw new RuntimeException("You are trying to wrap a view without view id! It can't be approached later.");
        }
        return wrapUi(rootView != null ? rootView.getId() : -1, rootView, mainRoot);
    }

    @CallSuper
    public WrappedUi wrapUi(int layoutId, View rootView, boolean mainRoot) {
        // Negative ids and null views are skipped; a view not marked mainRoot can be found only by
        // its own id, because its children are never searched.
        if (layoutId >= 0 && rootView != null) {
            mIdToSubViewIndex.put(layoutId, rootView);
            if (mainRoot) {
                mLayoutIdToRootViewIndex.put(layoutId, rootView);
            }
        }
        return this;
    }
}
