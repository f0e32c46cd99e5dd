/*
 * Supplies locale information: a Locale chosen by a fixed internal index, plus the name of the
 * application's current resource locale and a check for whether it is Chinese.
 */
package com.renvozo.mtxx.global.config;

import com.renvozo.library.application.BaseApplication;

import java.util.Locale;

public class LocaleUtils {

    // 1: 简体中文 2：繁体中文 3：英语(英文)
    private static int localeIndex = 1;

    /**
     * Index 3 and any value outside 1 to 3 return English; the initial index 1 returns simplified
     * Chinese.
     */
    public static Locale getLocale(){
        switch (localeIndex){
            case 1:
                return Locale.SIMPLIFIED_CHINESE;
            case 2:
                return Locale.TRADITIONAL_CHINESE;
            case 3:
                return Locale.ENGLISH;
            default:
                return Locale.ENGLISH;
        }
    }

    public static String getLocaleName(){
        return BaseApplication.getApplication().getResources().getConfiguration().locale.toString();
    }

    public static boolean isChinese() {
        return "zh".equals(BaseApplication.getApplication().getResources().getConfiguration().locale.getLanguage());
    }
}
