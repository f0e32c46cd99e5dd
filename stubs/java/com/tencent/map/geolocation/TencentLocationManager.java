package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Tencent location SDK's manager (a device location service, not rebuilt): a
 * request is answered on the main thread with the device's last known fix (GPS, else network,
 * from the platform's LocationManager), without place names; with no fix (or no location
 * permission) with error 404; nothing once the listener was removed.
 */
public class TencentLocationManager {
    public static final int ERROR_NO_FIX = 404;
    private static TencentLocationManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The application of the latest caller, whose device's fix is read. */
    private Context context;
    private TencentLocationListener listener;

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Returns 0, the request was accepted; the answer comes to the listener. */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        this.listener = listener;
        handler.post(() -> {
            if (this.listener == listener) {
                Location fix = lastKnown();
                if (fix == null) {
                    listener.onLocationChanged(null, ERROR_NO_FIX, "no location fix");
                } else {
                    listener.onLocationChanged(new DeviceFix(fix), 0, "ok");
                }
            }
        });
        return 0;
    }

    private Location lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = manager == null ? null : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null || manager == null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public void removeUpdates(TencentLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /** A device fix as the SDK hands it: its coordinates and time; the device names no place. */
    private static final class DeviceFix implements TencentLocation {
        private final Location fix;

        DeviceFix(Location fix) {
            this.fix = fix;
        }

        public double getLatitude() {
            return fix.getLatitude();
        }

        public double getLongitude() {
            return fix.getLongitude();
        }

        public long getTime() {
            return fix.getTime();
        }

        public String getName() {
            return null;
        }

        public String getAddress() {
            return null;
        }

        public String getNation() {
            return null;
        }

        public String getProvince() {
            return null;
        }

        public String getCity() {
            return null;
        }

        public String getDistrict() {
            return null;
        }

        public int getAreaStat() {
            return 0;
        }
    }
}
