/*
 * Keeps one process-wide location holder. getInstance builds it lazily with double-checked locking
 * on the class, and the volatile instance field lets other threads see it fully built.
 * reinitLocation refreshes the location field from the LocationManager and overwrites it only when
 * some enabled provider has a fix, so a refresh that finds nothing keeps the earlier value.
 */
package common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * The device's last known location for the ad requests, read again on each hot start. Without the
 * location permission it stays unknown.
 */
public final class LocationHelper {

    private static volatile LocationHelper instance;

    private final Context context;
    private volatile Location location;

    private LocationHelper(Context context) {
        // The application context is kept so that the singleton does not hold on to whichever
        // activity first asked for it.
        this.context = context.getApplicationContext();
    }

    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper(context);
                }
            }
        }
        return instance;
    }

    /** Reads the newest last known location of the enabled providers. */
    public void reinitLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location candidate = manager.getLastKnownLocation(provider);
            // The newest fix by time wins: fixes stamped 1000 and 3000 ms pick the one at 3000,
            // and a provider with no fix is skipped.
            if (candidate != null && (best == null || candidate.getTime() > best.getTime())) {
                best = candidate;
            }
        }
        if (best != null) {
            location = best;
        }
    }
}
