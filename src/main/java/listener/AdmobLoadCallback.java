package listener;

import com.google.android.gms.ads.formats.NativeContentAd;

/** Told how an Admob native ad load ended. */
public interface AdmobLoadCallback {
    void onLoaded(NativeContentAd nativeAd, boolean materialIsFromCache, long endTime);

    void onError(int errorCode, CharSequence errorMsg, long endTime);
}
