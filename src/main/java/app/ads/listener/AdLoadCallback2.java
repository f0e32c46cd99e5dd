/*
 * Callback delivering a loaded NativeContentAd with its depends_net flag, or an error.
 */
package app.ads.listener;

import com.google.android.gms.ads.formats.NativeContentAd;

public interface AdLoadCallback2 {
    void onError(int errorCode, CharSequence desc, long endTime);

    void onLoaded(NativeContentAd nativeContentAd, boolean depends_net, long endTime);
}
