package adcallback;

import com.google.android.gms.ads.AdView;

/**
 * Receives either the loaded AdView or a failure code with its message; a listener that only needs
 * to know that the ad loaded, or was clicked, overrides those.
 */
public  interface AdLoadListener {

    default void onAdReady(AdView ad) {
    }

    default void onFailed(int code, String error) {
    }

    default void onAdLoaded() {
    }

    default void onAdClicked() {
    }

}
