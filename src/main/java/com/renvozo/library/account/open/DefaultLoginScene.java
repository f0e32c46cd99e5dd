package com.renvozo.library.account.open;

/**
 * The login screen a caller asks for first: whatever the login history suggests, the phone
 * screen, or SMS-code login.
 */
public enum DefaultLoginScene {
    DEFAULT,
    PHONE,
    SMS_LOGIN
}
