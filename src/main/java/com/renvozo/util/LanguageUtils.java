/*
 * Maps the app's stored language index to a language code and answers simple language checks on
 * it. getLanguageCode reads the index from AppConfig and falls back to AppConfigWriter's index
 * when it reads 0. It then converts the index with one switch that defaults to "en".
 */
package com.renvozo.util;

import android.content.Context;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import vi.AppConfigWriter;

public class LanguageUtils {

    public static String getLanguageCode() {
        Context appContext = BaseApplication.getBaseApplication();
        int appLanguage = AppConfig.getInstance().getAppLanguage(appContext, false);
        // 0 means no stored choice; for example, a stored 0 with a default index of 2 gives
        // "zh-Hant".
        if (appLanguage == 0) {
            appLanguage = getDefaultLanguageIndex();
        }

        String lang = languageCodeFromIndex(appLanguage);

        // Logging only: it also maps the legacy index for comparison, and it does not change the
        // result.
        if (AppConfig.isNotRestricted()) {
            PugLog.printLevel1("LanguageUtils", "Plucky lang = " +
                    lang + " old = " + languageCodeFromIndex(AppConfigWriter.getLegacyLanguageIndex()));
        }

        return lang;
    }

    public static int getDefaultLanguageIndex() {
        return AppConfigWriter.getLanguageIndex();
    }

    public static boolean isChinese() {
        String languageCode = getLanguageCode();
        return languageCode.equals("zh-Hans") || languageCode.equals("zh-Hant");
    }

    public static boolean isChineseOrEnglish() {
        String languageCode = getLanguageCode();
        return languageCode.equals("zh-Hans") || languageCode.equals("zh-Hant") || languageCode.equals("en");
    }

    public static boolean isLanguageConfigOn() {
        Context appContext = BaseApplication.getBaseApplication();
        // Unlike getLanguageCode, this passes true and does not fall back on 0; it only checks for
        // index 1.
        int appLanguage = AppConfig.getInstance().getAppLanguage(appContext, true);
        return appLanguage == 1;
    }

    private static String languageCodeFromIndex(int appLanguageIndex) {
        String lang;
        // Indices 3 and 10 and any value not listed, including 0, map to "en".
        switch (appLanguageIndex) {
            case 1:
                lang = "zh-Hans";
                break;
            case 2:
                lang = "zh-Hant";
                break;
            case 4:
                lang = "ko";
                break;
            case 5:
                lang = "ja";
                break;
            case 6:
                lang = "th";
                break;
            case 7:
                lang = "id";
                break;
            case 8:
                lang = "vi";
                break;
            case 9:
                lang = "hi";
                break;
            case 11:
                lang = "bo";
                break;
            case 12:
                lang = "es";
                break;
            case 13:
                lang = "pt";
                break;
            default:
                lang = "en";
                break;
        }
        return lang;
    }
}
