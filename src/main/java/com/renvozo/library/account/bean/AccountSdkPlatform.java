package com.renvozo.library.account.bean;

/**
 * The ways to log in: third-party platforms, SMS code and phone with password. getValue() is the
 * name the account server and the login history use; getCode() the number in platform lists.
 */
public enum AccountSdkPlatform {
    WECHAT("wechat", 1),
    SINA("sina", 2),
    QQ("qq", 3),
    FACEBOOK("facebook", 4),
    GOOGLE("google", 5),
    YY_LIVE("yy", 6),
    SMS("sms", 7),
    PHONE_PASSWORD("phone_password", 8);

    private final String value;
    private final int code;

    AccountSdkPlatform(String value, int code) {
        this.value = value;
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public int getCode() {
        return code;
    }
}
