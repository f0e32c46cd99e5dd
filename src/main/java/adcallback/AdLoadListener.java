package adcallback;

import com.google.android.gms.ads.AdView;

/**
 * Receives either the loaded AdView or a failure code with its message.
 */
public  interface AdLoadListener {

    void onAdReady(AdView ad);

    void onFailed(int code, String error);

}
