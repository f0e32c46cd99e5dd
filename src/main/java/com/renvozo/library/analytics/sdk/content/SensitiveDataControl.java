package com.renvozo.library.analytics.sdk.content;

/** How a sensitive value is sent: as it is, or as its MD5. */
public enum SensitiveDataControl {
    DEFAULT,
    MD5
}
