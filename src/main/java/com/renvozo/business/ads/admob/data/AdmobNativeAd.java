package com.renvozo.business.ads.admob.data;

import com.google.android.gms.ads.formats.NativeContentAd;

/** A loaded AdMob native ad as the admob generators show it; adType names its kind. */
public class AdmobNativeAd {
    public final NativeContentAd nativeContentAd;
    public final String adType = "native_content_ad";

    public AdmobNativeAd(NativeContentAd nativeContentAd) {
        this.nativeContentAd = nativeContentAd;
    }
}
