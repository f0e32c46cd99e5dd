/*
 * Process-wide singleton that supplies a device location, caching the last successful GeoBean in
 * memory and in the LocateManager preferences for ten minutes. When a new fix is needed, callers'
 * callbacks are queued in pendingCallbacks and one LocationProvider request is issued, marked by
 * the locating flag. locationListener clears the flag, persists a non-null fix with its time, and
 * then passes the same result, possibly null, to every queued callback. The constructor restores
 * the persisted fix and time, so cache freshness carries over when the process restarts.
 */
package location;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.weather.location.GeoBean;

import java.util.ArrayList;
import java.util.List;

import app.location.LocationProvider;
import app.prefs.PreferenceUtils;
import json.JsonUtils;

public class LocationManager2 {

    private static volatile LocationManager2 instance;

    private LocationProvider locator;

    /**
     * Callbacks waiting on the request in flight; filled before a request is issued and emptied in
     * locationListener.
     */
    private List<LocationCallback> pendingCallbacks = null;

    /**
     * Set only on the activity-less path of locateWithTimeout, limiting those requests to one per
     * ten minutes; held in memory only.
     */
    private long lastRequestTime = 0;

    private GeoBean geoBean = null;

    /**
     * True from issuing a request until locationListener runs. Calls with an activity then queue
     * instead of requesting again, while the activity-less path decides by lastRequestTime.
     */
    private boolean locating = false;

    private long lastSuccessTime = 0;

    /**
     * 10 * 60,000 = 600,000 ms, or ten minutes.
     */
    private final static long LOCATION_CACHE_EXPIRES = 10 * 60_000L;

    private app.location.LocationCallback locationListener = new app.location.LocationCallback() {
        @Override
        public void onLocationResult(final GeoBean geoBean) {

            locating = false;
            // A null result keeps the old fix and its time, so the cache can still serve it while
            // it is fresh.
            if (geoBean != null) {
                lastSuccessTime = System.currentTimeMillis();
                LocationManager2.this.geoBean = geoBean;

                SharedPreferences sp = PreferenceUtils.getPrefs(BaseApplication.getApplication(),
                        "LocateManager");
                PreferenceUtils.putStringPrefs(sp, "SP_KEY_GEO", JsonUtils.getGson().toJson(LocationManager2.this.geoBean));
                PreferenceUtils.putLongPrefs(sp, "SP_KEY_LAST_SUCCESS_TIME", lastSuccessTime);
            }

            // Copying and clearing before the loop means a callback that starts a new locate adds
            // to the emptied list, not to the list being iterated.
            List<LocationCallback> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            for (LocationCallback callback : callbacks) {
                callback.onLocated(geoBean);
            }
        }
    };

    /**
     * Double-checked locking: the outer check avoids the lock after creation, and the inner check
     * stops two threads from each creating an instance.
     */
    public static LocationManager2 getInstance() {

        if (instance == null) {
            synchronized (LocationManager2.class) {
                if (instance == null) {
                    instance = new LocationManager2();
                }
            }
        }
        return instance;
    }

    private LocationManager2() {
        locator = LocationProvider.getInstance();
        pendingCallbacks = new ArrayList<>();

        SharedPreferences sp = PreferenceUtils.getPrefs(BaseApplication.getApplication(), "LocateManager");
        String geoString = PreferenceUtils.getStringPrefs(sp, "SP_KEY_GEO");
        geoBean = JsonUtils.getGson().fromJson(geoString, GeoBean.class);

        // Restores the time that isLocationFresh measures against.
        lastSuccessTime = PreferenceUtils.getLongPrefs(sp, "SP_KEY_LAST_SUCCESS_TIME");
    }

    private boolean hasLocationPermission(Activity activity) {

        // Below API 23, permissions are granted at install, so the runtime coarse-location check
        // applies only from Marshmallow on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ||
                (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * 上次定位成功是否在10分钟之内
     */
    private boolean isLocationFresh() {
        // For example, a success 9 minutes ago gives 540,000 < 600,000 and is fresh; one 11
        // minutes ago is stale.
        return System.currentTimeMillis() - this.lastSuccessTime < LOCATION_CACHE_EXPIRES;
    }

    public GeoBean getCachedLocation() {
        // A stale fix is still kept in geoBean but is hidden here.
        return isLocationFresh() ? geoBean : null;
    }

    /**
     * 定位默认超时时间为10s。
     */
    public GeoBean locate(@Nullable Activity activity, LocationCallback callback) {
        // Uses a 10,000 ms timeout.
        return locateWithTimeout(activity, callback, 10_000);
    }

    /**
     * 异步定位，结果通过回调返回。
     * activity为空时，缓存有效则直接回调缓存的定位信息，距上次请求不足10分钟则回调null；
     * 有定位权限且缓存有效时，直接返回缓存的定位信息，否则返回null。
     *
     * @param locationCallback 定位结果回调
     */
    public GeoBean locateWithTimeout(@Nullable Activity activity, LocationCallback locationCallback, int locateTimeout) {

        // With no activity, permission is not checked. A fresh cache is answered directly, a
        // repeat within ten minutes of the last background request gets null, and otherwise a new
        // request starts.
        if (activity == null) {
            GeoBean cachedLocation = getCachedLocation();
            if (cachedLocation != null) {
                if (locationCallback != null) {
                    locationCallback.onLocated(cachedLocation);
                }
            } else if (System.currentTimeMillis() - lastRequestTime < LOCATION_CACHE_EXPIRES) {
                if (locationCallback != null) {
                    locationCallback.onLocated(null);
                }
            } else {
                lastRequestTime = System.currentTimeMillis();
                locating = true;

                if (locationCallback != null) {
                    pendingCallbacks.add(locationCallback);
                }
                locator.requestLocationWithTimeout(locationListener, locateTimeout);
            }

            return null;
        }

        // A request already running absorbs this caller, which then receives the shared result.
        if (locating) {
            if (locationCallback != null) {
                pendingCallbacks.add(locationCallback);
            }
            return null;
        }

        if (hasLocationPermission(activity)) {
            GeoBean cachedLocationResult = getCachedLocation();
            if (cachedLocationResult != null) {
                if (locationCallback != null) {
                    // geoBean is the same object as cachedLocationResult here, because
                    // getCachedLocation returned it.
                    locationCallback.onLocated(geoBean);
                }

                return geoBean;
            } else {
                locating = true;
                if (locationCallback != null) {
                    pendingCallbacks.add(locationCallback);
                }
                locator.requestLocationWithTimeout(locationListener, locateTimeout);
            }

            return null;
        }

        // Without permission, the callback gets null synchronously and no request is made.
        if (locationCallback != null) {
            locationCallback.onLocated(null);
        }
        return null;
    }

    /**
     * 异步定位，结果通过回调返回，始终返回null。
     * 该接口强制定位，不检查缓存和定位频率。
     *
     * @param locationCallback 定位结果回调
     */
    public GeoBean locateAsync(Activity activity, LocationCallback locationCallback) {

        // A null activity returns without invoking the callback.
        if (activity == null) {
            return null;
        }

        if (locating) {
            if (locationCallback != null) {
                pendingCallbacks.add(locationCallback);
            }
            return null;
        }

        // Ignores the cache and throttle and uses requestLocation with no timeout argument.
        if (hasLocationPermission(activity)) {
            locating = true;
            if (locationCallback != null) {
                pendingCallbacks.add(locationCallback);
            }
            locator.requestLocation(locationListener);

            return null;
        }

        if (locationCallback != null) {
            locationCallback.onLocated(null);
        }
        return null;
    }

    /**
     * 缓存过期时发起一次定位，返回当前保存的定位信息。
     *
     * @return GeoBean
     */
    @Nullable
    public GeoBean getLocation() {
        // A stale cache starts a background refresh through the activity-less path, but the
        // current geoBean, possibly stale or null, is returned at once.
        if (!isLocationFresh()) {
            locate(null, null);
        }
        return geoBean;
    }

    public interface LocationCallback {
        void onLocated(GeoBean geoBean);
    }
}
