package com.renvozo.meitupic.modularembellish;

import android.view.View;

import com.renvozo.meitupic.modularembellish.bean.EnhanceSelector;

/**
 * Callback reporting the chosen enhance option with its view, index and selector.
 */
public interface OnEnhanceSelectedListener {
    void onSelected(View target, int selectedIndex, EnhanceSelector selector);
}
