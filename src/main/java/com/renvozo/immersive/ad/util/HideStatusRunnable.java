package com.renvozo.immersive.ad.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

/** What the deep-link prompts need to know about apps on the device. */
public final class HideStatusRunnable {

    /** This app's name, as the prompts show it. */
    public static String show(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info.loadLabel(context.getPackageManager());
        return label == null ? "" : label.toString();
    }

    /** True when an installed app can open the intent. */
    public static boolean show(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
