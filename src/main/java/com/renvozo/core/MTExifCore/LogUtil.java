package com.renvozo.core.MTExifCore;

import android.util.Log;

/** The EXIF core's verbose log. */
class LogUtil {
    static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
