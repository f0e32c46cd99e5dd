package com.renvozo.business.ads.meitu.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;

/** The frame of one ad's media and elements. */
public class AdViewGroup extends FrameLayout {
    public AdViewGroup(Context context) {
        super(context);
    }
}
