/*
 * Receives the outcome of a country lookup: the source type, country code and location details, or
 * a failure with no data.
 */
package location;

import com.renvozo.countrylocation.Localizer;
import com.renvozo.countrylocation.LocationBean;

public interface CountryLocationListener {
    void onLocated(Localizer.Type type, String countryCode, LocationBean locationBean);

    void onLocationFailed();
}
