package com.renvozo.library.analytics.sdk.content;

/** Device values that the SDK may send as they are or only hashed. */
public enum SensitiveData {
    GID,
    GID_STATUS,
    ANDROID_ID,
    MAC_ADDRESS,
    ICCID,
    HARDWARE_SERIAL_NUMBER
}
