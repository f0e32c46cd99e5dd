/*
 * Detects the soft keyboard opening and closing by watching global layouts of a root view, which
 * it subscribes to when constructed. Each layout compares the root's full height with the visible
 * display frame. A gap above 200 dp counts as shown and notifies listeners with the gap in pixels;
 * a gap below it counts as hidden. keyboardVisible makes each transition notify only once.
 */
package com.renvozo.album2.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class SoftKeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener{
    private final List<KeyboardListener> listeners = new LinkedList<>();
    private final View rootView;
    private int keyboardHeight;
    private Context context;
    private boolean keyboardVisible;
    private SoftKeyboardWatcher(View root, boolean opened) {
        rootView = root;
        keyboardVisible = opened;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public SoftKeyboardWatcher(View view, Context cont) {
        this(view,false);
        context = cont;
    }

    private static float dpToPx(final Context context,final float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, context.getResources().getDisplayMetrics());
    }

    private void notifyKeyboardHidden() {
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    private void notifyKeyboardShown(final int height) {
        keyboardHeight = height;
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(height);
            }
        }
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        final Rect screenRect = new Rect();
        rootView.getWindowVisibleDisplayFrame(screenRect);

        // A 2400 px root with a 1500 px visible frame gives 900, which is above the 550 px
        // threshold at density 2.75.
        final int heightDiff =
                rootView.getRootView().getHeight() - (screenRect.bottom - screenRect.top);

        // A gap exactly equal to the threshold matches neither branch and leaves the state
        // unchanged.
        if (!keyboardVisible && heightDiff > dpToPx(context,200)) {
            keyboardVisible = true;
            notifyKeyboardShown(heightDiff);
        } else if (keyboardVisible && heightDiff < dpToPx(context,200)) {
            keyboardVisible = false;
            notifyKeyboardHidden();
        }
    }

    public interface KeyboardListener {
        void onKeyboardHidden();
        void onKeyboardShown(int keyboardHeightPx);
    }
}
