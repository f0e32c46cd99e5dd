package app.ads.reward;

import adcallback.AdLoadListener;
import listener.AdShowCallback;

/**
 * Failure notification for both listener types; a null callback is skipped silently.
 */
public class CallbackUtil {

    public static void notifyFailure(AdLoadListener callback, int errorCode, String errorMessage) {
        if (callback == null) {
            return;
        }
        callback.onFailed(errorCode, errorMessage);
    }


    /**
     * Notify failure.
     *  @param callback     the AdShowCallback.
     * @param errorCode    the error code.
     * @param errorMessage the error message.
     */
    public static void notifyFailure(AdShowCallback callback, int errorCode, String errorMessage) {
        if (callback == null) {
            return;
        }
        callback.onAdError(errorCode, errorMessage);
    }



}
