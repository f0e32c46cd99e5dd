package com.renvozo.library.account.util;

import java.util.Locale;

/**
 * The language code the account pages and files use for the device's language: zh-Hans for
 * simplified Chinese, zh-Hant for Taiwan, zh-HK for Hong Kong and Macau, else the plain language
 * (en, ja, ...).
 */
public class AccountLanauageUtil {

    public static final String SIMPLIFIED_CHINESE = "zh-Hans";
    public static final String TRADITIONAL_CHINESE = "zh-Hant";
    public static final String TRADITIONAL_CHINESE_VARIANT = "zh-HK";

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (!"zh".equals(language)) {
            return language;
        }
        String country = locale.getCountry();
        if ("TW".equals(country)) {
            return TRADITIONAL_CHINESE;
        }
        if ("HK".equals(country) || "MO".equals(country)) {
            return TRADITIONAL_CHINESE_VARIANT;
        }
        return "Hant".equals(locale.getScript()) ? TRADITIONAL_CHINESE : SIMPLIFIED_CHINESE;
    }

    public static String getCurrentLanguage() {
        return getLanguage();
    }
}
