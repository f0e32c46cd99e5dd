/*
 * Captures the activity, four labels, a container, a value callback, a module array and a dialog
 * when it is built. On each click it passes all of them, plus the clicked view, to the static
 * BeautyMainActivity.runDownloadConfirm. It keeps no state beyond these final references, so every
 * click forwards the same objects.
 */
package com.mt.mtxx.mtxx.beauty;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;

import app.callback5.ValueListener;

/**
 * 将点击事件转交给 BeautyMainActivity 处理
 */
public final class BeautyClickListener implements View.OnClickListener {

    public final TextView labelOne;

    public final TextView labelTwo;

    public final TextView labelThree;

    public final TextView labelFour;

    public final LinearLayout container;

    public final ValueListener callback;

    public final ModuleEnum[] modules;

    public final BeautyMainActivity activity;

    public final SecureDialog dialog;

    public BeautyClickListener(BeautyMainActivity activity, TextView labelOne, TextView labelTwo, TextView labelThree, TextView labelFour, LinearLayout container
            , ValueListener callback, ModuleEnum[] modules, SecureDialog dialog) {
        this.activity = activity;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.container = container;
        this.callback = callback;
        this.modules = modules;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View paramv) {
    	// The clicked view goes last, so the static handler receives it alongside the captured
    	// state.
    	BeautyMainActivity.runDownloadConfirm(activity, labelOne, labelTwo, labelThree, labelFour, container, callback, modules, dialog, paramv);
    }

}
