/*
 * Stand-in for the country-location SDK (not the app's own code): the outcome of a lookup.
 */
package com.renvozo.countrylocation;

public interface LocateListener {
    void onFailed();

    void onLocated(Localizer.Type type, String countryCode, LocationBean locationBean);

    void onCoordinate(double lat, double lon);

    void onTimeout();
}
