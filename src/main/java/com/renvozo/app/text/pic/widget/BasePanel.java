package com.renvozo.app.text.pic.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A panel that slides up from the bottom of a screen with the given layout as its content.
 */
public class BasePanel extends BottomSheetDialog {

    protected final View panelView;

    public BasePanel(@NonNull Context context, @LayoutRes int layoutRes) {
        super(context);
        panelView = LayoutInflater.from(getContext()).inflate(layoutRes, null, false);
        setContentView(panelView);
    }

    /** The activity the panel was opened on, or null when its context holds none. */
    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Shows the panel fully open. */
    public void expand() {
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        if (!isShowing()) {
            show();
        }
    }
}
