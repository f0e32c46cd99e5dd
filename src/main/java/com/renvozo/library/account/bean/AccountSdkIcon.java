package com.renvozo.library.account.bean;

/**
 * The icons a login page can show; getValue() is the name used in the server's icon lists.
 */
public enum AccountSdkIcon {
    QQ("qq"),
    SINA("sina"),
    WECHAT("wechat"),
    FACEBOOK("facebook"),
    GOOGLE("google"),
    YY_LIVE("yy"),
    MORE("more"),
    SMS("sms"),
    PHONE("phone"),
    EMAIL("email");

    private final String value;

    AccountSdkIcon(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
