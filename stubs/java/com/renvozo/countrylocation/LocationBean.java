/*
 * Stand-in for the country-location SDK (not the app's own code): a located country.
 */
package com.renvozo.countrylocation;

public class LocationBean {
    private final String country_code;

    public LocationBean(String country_code) {
        this.country_code = country_code;
    }

    /** ISO 3166 code in upper case, e.g. "US" */
    public String getCountry_code() {
        return country_code;
    }

    @Override
    public String toString() {
        return "LocationBean{country_code=" + country_code + "}";
    }
}
