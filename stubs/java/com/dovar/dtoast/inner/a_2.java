package com.dovar.dtoast.inner;

import android.content.Context;

/** Stand-in for the DToast library's activity-window toast (not served): shown as a platform Toast. */
public class a_2 extends d_2 {

    public a_2(Context context) {
        super(context);
    }
}
