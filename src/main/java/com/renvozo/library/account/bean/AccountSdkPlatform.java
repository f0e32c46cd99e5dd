package com.renvozo.library.account.bean;

/**
 * The ways to log in: third-party platforms, SMS code and phone with password. getValue() is the
 * name the account server and the login history use; getCode() the number in platform lists
 * (the icon and history lists of the login pages: 101 WeChat ... 106 email ... 109 YY).
 */
public enum AccountSdkPlatform {
    WECHAT("wechat", 101, 5, 1),
    SINA("sina", 102, 6, 3),
    QQ("qq", 103, 4, 2),
    FACEBOOK("facebook", 104, 2, 5),
    GOOGLE("google", 105, 1, 6),
    YY_LIVE("yy", 109, 7, 4),
    SMS("sms", 107, 3, 7),
    PHONE_PASSWORD("phone_password", 108, 8, 8),
    EMAIL("email", 106, 9, 9);

    private final String value;
    private final int code;
    private final Weight weight;

    AccountSdkPlatform(String value, int code, int enWeight, int zhWeight) {
        this.value = value;
        this.code = code;
        this.weight = new Weight(enWeight, zhWeight);
    }

    /** Where the platform comes in platform lists, lower first: for English and for Chinese users. */
    public Weight getWeight() {
        return weight;
    }

    public static final class Weight {
        private final int en;
        private final int zh;

        Weight(int en, int zh) {
            this.en = en;
            this.zh = zh;
        }

        public int getEn() {
            return en;
        }

        public int getZh() {
            return zh;
        }
    }

    public String getValue() {
        return value;
    }

    public int getCode() {
        return code;
    }
}
