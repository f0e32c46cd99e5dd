/*
 * Builds the small label as a TextView sized to its text, with 2 dp of side padding. Its gravity
 * is set through FrameLayout params, so it only lands in the top end corner when the parent is a
 * FrameLayout.
 */
package com.renvozo.business.ads.core.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import display.DensityUtils;

/** The "Ad" mark that an icon ad shows over its picture, at the top end corner. */
public class DfpIconLogo {

    public TextView createLogoView(MtbBaseLayout adLayout, ViewGroup parent) {
        Context context = parent.getContext();
        TextView logo = new TextView(context);
        logo.setText("Ad");
        logo.setTextSize(8);
        logo.setTextColor(Color.WHITE);
        // ARGB colour: black with alpha 0x99, about 60 percent opaque.
        logo.setBackgroundColor(0x99000000);
        int padding = DensityUtils.dp2px(context, 2);
        logo.setPadding(padding, 0, padding, 0);
        logo.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return logo;
    }
}
