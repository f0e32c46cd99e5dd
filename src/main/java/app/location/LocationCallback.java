/*
 * Single-method listener that receives one location lookup result, or null when no usable position
 * was obtained.
 */
package app.location;

import com.renvozo.library.uxkit.util.weather.location.GeoBean;

/**
 * get location info
 *
 */
public interface LocationCallback {
    void onLocationResult(GeoBean bean);
}
