/*
 * Wraps an Android Toast whose view is inflated from a custom layout with the message set into its
 * text view; create builds it in one step, and setGravity and show pass straight through to the
 * held Toast.
 */
package com.renvozo.business.ads.meitu.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renvozo.business.ads.core.R;

/**
 * 使用自定义布局的 Toast
 *
 */
public class CustomToast {
    private Toast toast;

    private CustomToast(Context context, CharSequence msg, int duration) {
        // Inflated with a null root, so the layout has no parent and the Toast's setView below can
        // take it as its content.
        View layout = LayoutInflater.from(context).inflate(R.layout.mtb_toast_custom_layout, null);
        ((TextView) layout.findViewById(R.id.toast_text_view)).setText(msg);
        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
    }

    public static CustomToast create(Context context, CharSequence msg, int duration) {
        return new CustomToast(context, msg, duration);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        if (toast != null) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
    }

    public void show() {
        if (toast != null) {
            toast.show();
        }
    }
}
