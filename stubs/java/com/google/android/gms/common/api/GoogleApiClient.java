package com.google.android.gms.common.api;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' API client (sign-in services are not rebuilt): Play services
 * are never there, so the client never connects and registered callbacks are never called.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
    }
}
