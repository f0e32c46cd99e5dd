package common;

import android.content.Context;

import java.util.Locale;

/** Tells which language the app shows. */
public class LocaleChecker {
    /** True when the context's current locale is Chinese. */
    public static boolean isChineseLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return Locale.CHINESE.getLanguage().equals(locale.getLanguage());
    }
}
