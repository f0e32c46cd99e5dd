/*
 * Process-wide singleton that gets one position fix from the Tencent location SDK, and optionally
 * from the Android LocationManager, then hands it to every registered LocationCallback.
 * requestLocationInternal registers the callback. Unless a request is already in flight, it then
 * posts to a shared HandlerThread, which starts the Tencent request with a timeout timer and, when
 * not skipped, the system request. The first of these events stops updates and calls
 * notifyCallbacks: a Tencent fix, a system fix, the timer, or a Tencent error while no system
 * provider exists. notifyCallbacks empties the list, so each registration is answered once. The
 * last Tencent fix is kept for getLocationParams and addLocationParams.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.Nullable;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.weather.location.GeoBean;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定位处理的辅助类。
 *
 */
public class LocationProvider {
    public static String logTag = "mtlocation";
    /**
     * Created in the constructor and again lazily before a system request; reset leaves it in
     * place.
     */
    private static LocationManager systemLocationManager;
    /**
     * Built lazily together with tencentRequest; reset nulls it so the next Tencent request
     * rebuilds both.
     */
    private static TencentLocationManager tencentManager;
    private static TencentLocationRequest tencentRequest;
    private static volatile LocationProvider instance = null;
    /**
     * Set only from Tencent fixes with positive coordinates and copied into system-fix results, so
     * a system fix carries the last Tencent city or null.
     */
    private static String cityName;
    private static String provinceName;
    private static HandlerThread locationThread;
    /**
     * Static, so pending callbacks survive reset and are answered by the next instance's delivery.
     */
    private static ArrayList<LocationCallback> callbacks = new ArrayList<LocationCallback>();
    private TencentLocationListener tencentListener = new TencentListener();
    /**
     * Replaced by each Tencent request and cancelled under lock by whichever listener delivers
     * first.
     */
    private Timer timeoutTimer;
    /**
     * True from the start of a request until stopLocationUpdates; while true, new requests only
     * add their callback.
     */
    private volatile boolean requesting;
    /**
     * Lets a Tencent error report null at once when the system has no provider. Requests made with
     * skipSystem true never update it, so it stays false initially and a Tencent error then waits
     * for the timer.
     */
    private boolean noProvider;
    private TencentLocation lastTencentLocation;
    /**
     * Reset at each Tencent request. When true, the timer delivers null even if an older
     * lastTencentLocation exists.
     */
    private boolean tencentFailed;
    /**
     * Milliseconds before the timer forces delivery; overwritten only when a new request starts.
     */
    private int timeout = 10000;
    /**
     * Guards timeoutTimer between the location thread, the timer thread and the listener threads.
     */
    private final Object lock = new Object();
    private LocationProvider() {
        initSystemManager();
    }

    /**
     * Nonzero SDK result codes are only logged. The timer is scheduled in every case, so callbacks
     * still get an answer after timeout ms when the SDK refuses the request.
     */
    private void requestTencentLocation() {
        PugLog.recordLevel1(logTag, "requestTencentLocation ");
        tencentFailed = false;
        if (tencentManager == null) {
            initTencentManager();
        }
        int error = tencentManager.requestLocationUpdates(tencentRequest, tencentListener);
        PugLog.recordLevel1(logTag, "requestTencentLocation: error " + error);
        if (error == 1) {
            PugLog.recordLevel1(logTag, "腾讯定位条件不足");
        } else if (error == 2) {
            PugLog.recordLevel1(logTag, "腾讯定位配置的 Key 不正确");
        } else if (error == 3) {
            PugLog.recordLevel1(logTag, "腾讯定位自动加载libtencentloc.so失败");
        }
        synchronized (lock) {
            // The task captures this local timer, so it cancels its own thread even if
            // timeoutTimer has since been replaced by a newer request.
            final Timer timer = new Timer();
            timeoutTimer = timer;
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PugLog.recordLevel1(logTag, "requestTencentLocation TimerTask run ");
                    timer.cancel();
                    deliverTencentLocation();
                }
            }, timeout);
        }
    }

    /**
     * Builds the result from the stored Tencent fix unless the last Tencent callback failed. For
     * example, latitude 31.2 and longitude 121.5 give a GeoBean with city and province. Any fix
     * with latitude or longitude at or below zero leaves gb null, and callbacks then receive null.
     */
    private void deliverTencentLocation() {
        // Stopping first clears requesting when both managers exist, so a callback that requests
        // again starts a fresh lookup.
        stopLocationUpdates();
        GeoBean gb = null;
        if (lastTencentLocation != null && !tencentFailed) {
            double lat = lastTencentLocation.getLatitude();
            double lon = lastTencentLocation.getLongitude();
            if (lat > 0 && lon > 0) {
                gb = new GeoBean(lat, lon);
                PugLog.recordLevel1(logTag, "city:" + lastTencentLocation.getCity());
                cityName = lastTencentLocation.getCity();
                provinceName = lastTencentLocation.getProvince();
                gb.setCity(cityName);
                gb.setProvince(provinceName);
            }
            if (AppConfig.isNotRestricted()) {
                PugLog.recordLevel1(logTag, "BdLocation: onReceiveLocation" + describeLocation(lastTencentLocation));
            }
        }
        notifyCallbacks(gb);
    }

    /**
     * Drops the singleton and the Tencent manager; static callbacks, city names, the system
     * manager and the location thread survive, and the next getInstance builds a new instance.
     */
    public static void reset() {
        if (instance != null) {
            instance.stopLocationUpdates();
        }
        tencentManager = null;
        instance = null;
    }

    static String getCityName() {
        return cityName;
    }

    /**
     * Creates the singleton if needed; adds no parameters until a Tencent fix has been stored.
     */
    public static void addLocationParams(HttpRequest2 httpRequest) {
        TencentLocation location = getInstance().lastTencentLocation;
        if (location != null) {
            httpRequest.addUrlParam("nation", location.getNation());
            httpRequest.addUrlParam("province", location.getProvince());
            httpRequest.addUrlParam("city", location.getCity());
            httpRequest.addUrlParam("district", location.getDistrict());
        }
    }

    /**
     * Double-checked locking; instance is volatile so another thread never sees a partly built
     * object.
     */
    public static LocationProvider getInstance() {
        if (instance == null) {
            synchronized (LocationProvider.class) {
                if (instance == null) {
                    instance = new LocationProvider();
                }
            }
        }
        return instance;
    }

    /**
     * 返回最近一次腾讯定位的国家、省份、城市与区县，没有定位结果时返回 null。
     */
    @Nullable
    public static HashMap<String, String> getLocationParams() {
        TencentLocation location = getInstance().lastTencentLocation;
        if (location != null) {
            HashMap<String, String> params = new HashMap<>(4);
            params.put("nation", location.getNation());
            params.put("province", location.getProvince());
            params.put("city", location.getCity());
            params.put("district", location.getDistrict());
            return params;
        } else {
            return null;
        }
    }

    /**
     * Multi-line text of the fix's fields, used only for logging.
     */
    private String describeLocation(TencentLocation location) {
        StringBuilder locationDescribe = new StringBuilder(); // 位置语义化信息
        locationDescribe.append("time : ");
        locationDescribe.append(location.getTime());
        locationDescribe.append("\nlatitude : ");
        locationDescribe.append(location.getLatitude());
        locationDescribe.append("\nlongitude : ");
        locationDescribe.append(location.getLongitude());
        locationDescribe.append("\nname : ");
        locationDescribe.append(location.getName());
        locationDescribe.append("\naddress : ");
        locationDescribe.append(location.getAddress());
        locationDescribe.append("\nnation : ");
        locationDescribe.append(location.getNation());
        locationDescribe.append("\nprovince : ");
        locationDescribe.append(location.getProvince());
        locationDescribe.append("\ncity : ");
        locationDescribe.append(location.getCity());
        locationDescribe.append("\ndistrict : ");
        locationDescribe.append(location.getDistrict());
        locationDescribe.append("\narea stat: ");
        locationDescribe.append(location.getAreaStat());
        return locationDescribe.toString();
    }

    private static void initSystemManager() {
        // The application context is used so the manager does not hold an activity.
        Context context = BaseApplication.getApplication().getApplicationContext();
        systemLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void initTencentManager() {
        Context context = BaseApplication.getApplication().getApplicationContext();
        tencentManager = TencentLocationManager.getInstance(context);
        // The request is created once with the manager and reused for every Tencent request until
        // reset.
        tencentRequest = TencentLocationRequest.create();
        tencentRequest.setAllowCache(true);
        tencentRequest.setRequestLevel(3);
    }

    /**
     * Uses only the first enabled provider, in the order GPS, network, passive, asking for updates
     * every 3000 ms with no minimum distance. noProvider becomes true when none is enabled or when
     * registration throws, for example a SecurityException without location permission.
     */
    private void requestSystemLocation() {
        try {
            PugLog.recordLevel1(logTag, "====== register google location: ");
            if (systemLocationManager == null) {
                initSystemManager();
            }
            if (systemLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                PugLog.recordLevel1(logTag, "====== location GPS update: ");
                noProvider = false;
                systemLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, systemListener);
            } else if (systemLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                PugLog.recordLevel1(logTag, "====== location NETWORK update: ");
                noProvider = false;
                systemLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, systemListener);
            } else if (systemLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                PugLog.recordLevel1(logTag, "====== location PASSIVE update: ");
                noProvider = false;
                systemLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 3000, 0, systemListener);
            } else {
                noProvider = true;
            }
        } catch (SecurityException e) {
            noProvider = true;
            PugLog.recordLevel1(logTag, e.getMessage());
            e.printStackTrace();
        } catch (NullPointerException ne) {
            noProvider = true;
            PugLog.recordLevel1(logTag, ne.getMessage());
            ne.printStackTrace();
        }
    }

    /**
     * Returns early, leaving requesting unchanged, when either manager is missing, for example
     * when no Tencent request has been made since start or reset.
     */
    public void stopLocationUpdates() {
        if (tencentManager == null || systemLocationManager == null) {
            return;
        }

        tencentManager.removeUpdates(tencentListener);
        try {
            // A failure here is only printed, so requesting is still cleared.
            systemLocationManager.removeUpdates(systemListener);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        requesting = false;
    }

    /**
     * Result from a system fix. A non-null location cancels the timer, stops both sources and
     * delivers the coordinates with the latest Tencent city and province. A null location delivers
     * null while updates keep running.
     */
    private LocationListener systemListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            PugLog.recordLevel3(logTag, "LonLocationChanged= " + location);
            GeoBean gb = null;
            try {
                if (location != null) {
                    noProvider = false;
                    PugLog.recordLevel1(logTag, "mNetWorkListener->onLocationChanged:" + location.getLatitude() + "," + location.getLongitude());
                    gb = new GeoBean(location.getLatitude(), location.getLongitude());
                    gb.setCity(cityName);
                    gb.setProvince(provinceName);
                    synchronized (lock) {
                        timeoutTimer.cancel();
                    }
                    stopLocationUpdates();
                }
                notifyCallbacks(gb);
            } catch (Exception e) {
                PugLog.recordThrowable(logTag, e);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            PugLog.recordLevel3(logTag, "" + provider + " ->onProviderDisabled");
            // Reports null only when Tencent has already failed; otherwise the Tencent result or
            // the timer finishes the request.
            noProvider = true;
            if (tencentFailed) {
                notifyCallbacks(null);
                PugLog.recordLevel3(logTag, "onProviderDisabled notifyObservers null  ");
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            PugLog.recordLevel3(logTag, "" + provider + " ->onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            PugLog.recordLevel3(logTag, "" + provider + " ->onStatusChanged: " + status);
        }
    };
    /**
     * Callbacks run on whichever thread reports the result and are removed before they run.
     * Synchronized with addCallback so no registration is lost during delivery.
     */
    public synchronized void notifyCallbacks(GeoBean bean) {
        // The list is copied and cleared before delivery. A callback that registers again while
        // running therefore waits for the next result and is not called twice now.
        ArrayList<LocationCallback> pending = new ArrayList<LocationCallback>(callbacks);
        callbacks.clear();
        for (int i = 0; i < pending.size(); i++) {
            LocationCallback callback = pending.get(i);
            if (callback != null) {
                callback.onLocationResult(bean);
            }
        }
    }

    public synchronized void addCallback(LocationCallback callback) {
        // Duplicates by equals are skipped, so a callback registered twice while a request is in
        // flight is notified once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * 请求位置信息。
     *
     * @param callback 结果通知。
     */
    public void requestLocation(LocationCallback callback) {
        // Default timeout of 10000 ms; through requestLocationWithTimeout this skips the system
        // provider, so only Tencent answers.
        int t = 10000;
        requestLocationWithTimeout(callback, t);
    }

    /**
     * 请求位置信息。
     *
     * @param callback 结果通知。
     */
    public void requestLocationWithTimeout(LocationCallback callback, int t) {
        // Always skips the system provider; only requestLocationInternal called directly with
        // false also uses it.
        requestLocationInternal(callback, t, true);
    }

    /**
     * 请求位置信息。
     *
     * @param callback     结果通知。
     * @param skipSystem   是否跳过系统定位。
     */
    public synchronized void requestLocationInternal(LocationCallback callback, int t, boolean skipSystem) {
        // Added even when a request is in flight, so the callback shares the pending answer.
        addCallback(callback);
        if (requesting) {
            PugLog.recordLevel3(logTag, "is request locating");
        } else {
            requesting = true;
            // The timeout of a call that only joins an in-flight request is ignored.
            timeout = t;
            PugLog.recordLevel3(logTag, "requestLocation mTimeout = " + timeout);
            // Created once and never quit; every later request reuses its looper.
            if (locationThread == null) {
                locationThread = new HandlerThread("tencent");
                locationThread.start();
            }
            final boolean skip = skipSystem;
            // The empty message only triggers handleMessage, so both source requests start on the
            // location thread and not on the caller's thread.
            new Handler(locationThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    PugLog.recordLevel3(logTag, "start init tencent and google manager");
                    requestTencentLocation();
                    if (!skip) {
                        requestSystemLocation();
                    }
                }
            }.sendEmptyMessage(0);
        }
    }

    /**
     * One-shot listener: it removes its own updates on the first callback, success or failure.
     */
    private class TencentListener implements TencentLocationListener {

        @Override
        public void onLocationChanged(TencentLocation location, int error, String reason) {
            if (AppConfig.isNotRestricted()) {
                PugLog.recordLevel1(logTag, "onLocationChanged: error " + error);
                PugLog.recordLevel1(logTag, "onLocationChanged: reason " + reason);
                PugLog.recordLevel1(logTag, "onLocationChanged: location " + location);
            }
            if (tencentManager != null) {
                tencentManager.removeUpdates(tencentListener);
            }
            // On error, null is delivered right away only when no system provider exists.
            // Otherwise the system listener or the timer finishes, and the timer then delivers
            // null because tencentFailed is true.
            if (error != 0) {
                tencentFailed = true;
                if (noProvider) {
                    PugLog.recordLevel3(logTag, "MPLocationListener notifyObservers null  ");
                    notifyCallbacks(null);
                    PugLog.recordLevel1(logTag, "tencent location fail");
                }
            } else {
                tencentFailed = false;
                // A successful callback with a null location keeps the previous fix, which
                // deliverTencentLocation then reports.
                if (location != null) {
                    lastTencentLocation = location;
                }
                // The timer is cancelled before delivery so it cannot deliver a second time.
                synchronized (lock) {
                    timeoutTimer.cancel();
                }
                deliverTencentLocation();
            }
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {
            PugLog.recordLevel1(logTag, "tencent map status:" + status + ",desc:" + desc);
        }
    }
}
