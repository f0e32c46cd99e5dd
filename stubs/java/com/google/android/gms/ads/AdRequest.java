package com.google.android.gms.ads;

import android.content.Context;
import android.location.Location;

/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central). Ad networks are not
 * rebuilt here: every request ends with no fill, so the app's own ad code runs its fallback path.
 */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Location location;

    private AdRequest(Builder builder) {
        this.location = builder.location;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isTestDevice(Context context) {
        return false;
    }

    public static class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
