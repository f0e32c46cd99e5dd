/*
 * A text view that widens its own tap area by 4dp on each side by installing a TouchDelegate on
 * its parent. It does this once, after a layout in which it and its parent are visible and sized
 * and the parent has no delegate yet.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import display.DensityUtils;

public class AccountSdkClickableTextView extends AppCompatTextView {

    private final Rect hitRect = new Rect();
    private static int touchExpansion;

    private boolean touchDelegateSet;

    public AccountSdkClickableTextView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // These early returns leave the flag false, so a later layout tries again. A parent that
        // already has a delegate keeps it.
        if (getVisibility() != VISIBLE || getParent() == null) {
            return;
        }
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (!touchDelegateSet && parent.getTouchDelegate() == null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            touchDelegateSet = true;
            hitRect.setEmpty();
            this.getHitRect(hitRect);
            if (touchExpansion == 0) {
                //扩展点击区域
                touchExpansion = DensityUtils.dpToPx(4.0F);
            }
            // Negative insets grow the rect: if 4dp comes to 8 pixels, (100, 200, 300, 250)
            // becomes (92, 192, 308, 258).
            hitRect.inset(-touchExpansion, -touchExpansion);
            parent.setTouchDelegate(new TouchDelegate(hitRect, this));
        }

    }

    public AccountSdkClickableTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
