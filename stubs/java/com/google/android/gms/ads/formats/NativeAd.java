package com.google.android.gms.ads.formats;

import android.net.Uri;

/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): the native ad's image as
 * the app reads it (its address). No ad is ever filled here.
 */
public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
