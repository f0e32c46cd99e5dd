package com.renvozo.library.account.open;

/**
 * How a login screen opens: full screen or as a half-screen sheet.
 */
public enum UI {
    FULL_SCREEN,
    HALF_SCREEN
}
