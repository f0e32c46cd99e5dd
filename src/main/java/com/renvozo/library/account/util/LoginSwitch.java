package com.renvozo.library.account.util;

/**
 * Whether one-tap (operator) login is switched off; it is on unless the host turns it off.
 */
public class LoginSwitch {

    private static volatile boolean loginDisabled;

    public static boolean isLoginDisabled() {
        return loginDisabled;
    }

    public static void setLoginDisabled(boolean disabled) {
        loginDisabled = disabled;
    }
}
