/*
 * Holds one longitude and latitude pair and copies both into ContentValues as text.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentValues;

/** The device's last known position, kept beside the events. */
public class GeoLocationInfo {
    private final double longitude;
    private final double latitude;

    public GeoLocationInfo(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public void toContentValues(ContentValues values) {
        // Writes the numbers as text, so 116.4 is stored as "116.4". Values already held under
        // these keys are replaced.
        values.put("longitude", String.valueOf(longitude));
        values.put("latitude", String.valueOf(latitude));
    }
}
