package com.renvozo.library.account.bean;

/**
 * The icons a login page can show; getValue() is the key in the icon lists (LoginIconGrid's pages): the
 * platform's code (AccountSdkPlatform), phone being the phone-password login; "more" is no platform.
 */
public enum AccountSdkIcon {
    QQ("103"),
    SINA("102"),
    WECHAT("101"),
    FACEBOOK("104"),
    GOOGLE("105"),
    YY_LIVE("109"),
    MORE("more"),
    SMS("107"),
    PHONE("108"),
    EMAIL("106");

    private final String value;

    AccountSdkIcon(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
