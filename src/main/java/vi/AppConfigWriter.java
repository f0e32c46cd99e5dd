package vi;

import android.content.Context;

import java.util.Locale;

/**
 * The app's language settings as numbers: the index of LanguageUtils (1 zh-Hans, 2 zh-Hant,
 * 3 en, 4 ko, 5 ja, 6 th, 7 id, 8 vi, 9 hi, 11 bo, 12 es, 13 pt), found from the system locale,
 * and the last index the app applied.
 */
public class AppConfigWriter {

    private static final String PREFS = "app_config_writer";
    private static final String KEY_LANGUAGE = "language";
    private static final int ENGLISH = 3;

    /** The language index of the system locale; a language without an index gives English. */
    public static int getLanguageIndex() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        switch (language) {
            case "zh": {
                String country = locale.getCountry();
                boolean traditional = "Hant".equals(locale.getScript())
                        || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
                return traditional ? 2 : 1;
            }
            case "ko":
                return 4;
            case "ja":
                return 5;
            case "th":
                return 6;
            case "id":
            case "in":
                return 7;
            case "vi":
                return 8;
            case "hi":
                return 9;
            case "bo":
                return 11;
            case "es":
                return 12;
            case "pt":
                return 13;
            default:
                return ENGLISH;
        }
    }

    /** The locale number the web pages get when the user chose none: the system's index. */
    public static int getDefaultLocale() {
        return getLanguageIndex();
    }

    /** Stores the index that the app applied (AppConfig.applyLanguage). */
    public static void setLanguage(Context context, int languageIndex) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_LANGUAGE, languageIndex).apply();
    }

    /** The index last stored by setLanguage; the system's index before any. */
    public static int getLegacyLanguageIndex() {
        Context context = com.renvozo.library.application.BaseApplication.getApplication();
        if (context == null) {
            return getLanguageIndex();
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_LANGUAGE, getLanguageIndex());
    }

    /** The mosaic's protect brush ships enabled; no setting turns it off. */
    public static boolean isProtectIconEnabled() {
        return true;
    }
}
