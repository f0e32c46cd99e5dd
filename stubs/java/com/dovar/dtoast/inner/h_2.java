package com.dovar.dtoast.inner;

import android.content.Context;

/** Stand-in for the DToast library's notification-free toast (not served): shown as a platform Toast. */
public class h_2 extends d_2 {

    public h_2(Context context) {
        super(context);
    }

    /** Whether the platform's own toasts are unreliable on this device: never here. */
    public static boolean l() {
        return false;
    }
}
