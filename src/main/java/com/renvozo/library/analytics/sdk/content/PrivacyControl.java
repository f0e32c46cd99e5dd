package com.renvozo.library.analytics.sdk.content;

/** Device data that the analytics SDK may collect only once the user allows it. */
public enum PrivacyControl {
    C_GID,
    C_GID_STATUS,
    C_ANDROID_ID,
    C_GPS,
    C_IMEI,
    C_IMSI,
    C_ICCID,
    C_HARDWARE_SERIAL_NUMBER,
    C_BSSID,
    C_ADVERTISING_ID
}
