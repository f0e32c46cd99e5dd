package com.renvozo.mtcpweb.util;

import android.content.Context;
import android.widget.Toast;

/** Short toasts of the web component, shown with the context given to init. */
public class T {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void showShort(int resId) {
        if (sContext != null) {
            Toast.makeText(sContext, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showShort(CharSequence text) {
        if (sContext != null && text != null) {
            Toast.makeText(sContext, text, Toast.LENGTH_SHORT).show();
        }
    }
}
