package com.renvozo.secret;

import android.content.Context;

/**
 * Settings of the crypt library: the context its native-library fallback loads from.
 */
public class MTCryptConfig {
    public static Context mContext;
}
