package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Tencent location SDK's manager (a device location service, not rebuilt): no
 * positioning is available, so every request is answered on the main thread with no fix and
 * error 404 unless the listener was removed first.
 */
public class TencentLocationManager {
    public static final int ERROR_NO_FIX = 404;
    private static TencentLocationManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TencentLocationListener listener;

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager();
        }
        return instance;
    }

    /** Returns 0, the request was accepted; the answer comes to the listener. */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        this.listener = listener;
        handler.post(() -> {
            if (this.listener == listener) {
                listener.onLocationChanged(null, ERROR_NO_FIX, "no location service");
            }
        });
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }
}
