/*
 * Wraps a CountryLocationClient that resolves the country from SIM and IP sources and forwards
 * results to one listener. locate stores the listener and starts a lookup. On success, the client
 * callback records the refresh time and backs up the country code through AccountHelper before
 * notifying. refreshIfDue starts a lookup with no listener only when more than 24 hours have
 * passed since the last saved success.
 */
package location;

import com.renvozo.countrylocation.CountryLocationClient;
import com.renvozo.countrylocation.LocateListener;
import com.renvozo.countrylocation.LocateOptions;
import com.renvozo.countrylocation.Localizer;
import com.renvozo.countrylocation.LocationBean;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import app.prefs.PreferenceUtils;
import logging.Logger2;

public class CountryLocator {

    private CountryLocationClient localizer;

    /**
     * Only one listener is held; each locate call replaces it.
     */
    private CountryLocationListener listener;

    public CountryLocator() {
        LocateOptions locOptions = new LocateOptions();
        locOptions.setMaxConcurrentTasks(AppConfig.getMaxConcurrentTasks());
        locOptions.setGooglePlayChannel(false);

        //定位器构造函数
        localizer = new CountryLocationClient(BaseApplication.getApplication(),
                locOptions, new Localizer.Type[]{Localizer.Type.SIM, Localizer.Type.IP});

        // Failure and timeout both end in onLocationFailed, and coordinate updates are ignored.
        localizer.setListener(new LocateListener() {
            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onLocationFailed();
                }
            }

            @Override
            public void onLocated(Localizer.Type type, String countryCode, LocationBean locationBean) {
                Logger2.log("LocationManager", "type:" + type.name() + "  locationBean" + locationBean);
                // A null bean produces no listener call and leaves the refresh time untouched, so
                // refreshIfDue will still find a refresh due.
                if (locationBean != null) {
                    // Saved before the listener runs, so the listener already sees the updated
                    // time.
                    saveRefreshTime();

                    //备份国家码
                    AccountHelper.saveCountryCode(locationBean.getCountry_code());

                    if (listener != null) {
                        listener.onLocated(type, countryCode, locationBean);
                    }
                }
            }

            @Override
            public void onCoordinate(double lat, double lon) {

            }

            @Override
            public void onTimeout() {
                if (listener != null) {
                    listener.onLocationFailed();
                }
            }
        });
    }

    private boolean isRefreshDue() {
        long lastRefreshTime = PreferenceUtils.getLong(BaseApplication.getApplication(),
                "key_location_refresh_time");
        // 24 * 3600 * 1000 = 86,400,000 ms. A success saved 25 hours ago exceeds it, so this
        // returns true.
        return System.currentTimeMillis() - lastRefreshTime > (24 * 3600 * 1000);
    }

    private void saveRefreshTime() {
        PreferenceUtils.putLong2(BaseApplication.getApplication(), "key_location_refresh_time",
                System.currentTimeMillis());
    }

    /**
     * 如果到了刷新位置的时间
     */
    public void refreshIfDue() {
        if (isRefreshDue()) {
            // Passing null drops any earlier listener, so the result is only persisted and
            // reported to no one.
            locate(null);
        }
    }

    public void locate(CountryLocationListener listener) {
        this.listener = listener;
        localizer.startLocate();
    }
}
