package com.renvozo.library.analytics.sdk.content;

/** Features of the analytics SDK that the app switches on: network upload, Wi-Fi and location info. */
public enum Switcher {
    NETWORK,
    WIFI,
    LOCATION
}
