/*
 * Decides whether the device's user falls in a listed region by matching country codes. One
 * checker matches the SIM's mobile country code (MCC) against gdprMccCodes, another matches the
 * default locale's country against gdprCountryCodes, and combinedChecker uses the SIM answer
 * unless it is UNAVAILABLE, then falls back to the locale. isInGdpr is the entry point: it uses
 * overrideChecker when non-null, otherwise defaultChecker. Both lists are non-final static fields
 * read at call time, so replacing them changes later results.
 */
package com.renvozo.library.gdprsdk;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GDPRManager {

    public interface GdprChecker {
        boolean check(Context context);
    }

    public interface GdprStateChecker extends GdprChecker {
       GDPR_STATE getState(Context context);
    }

    public enum GDPR_STATE {
        UNAVAILABLE, NOT_IN_GDPR, IN_GDPR
    }

    /**
     * From API 24 the first LocaleList entry is used, which is the user's top preferred locale;
     * older releases only expose Locale.getDefault().
     */
    public static final GdprChecker localeChecker = new GdprChecker() {
        @Override
        public boolean check(Context context) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = LocaleList.getDefault().get(0);
            } else {
                locale = Locale.getDefault();
            }
            String country = locale.getCountry();
            return gdprCountryCodes.contains(country);
        }
    };

    public static final GdprStateChecker simOperatorChecker = new GdprStateChecker() {

        @Override
        public boolean check(Context context) {
            GDPR_STATE state = getState(context);
            // Only IN_GDPR yields true, so an unreadable SIM counts as outside the region here,
            // unlike in combinedChecker.
            return !(state == GDPR_STATE.UNAVAILABLE || state == GDPR_STATE.NOT_IN_GDPR);
        }

        @Override
        public GDPR_STATE getState(Context context) {
            String simOperator = null;
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                    return GDPR_STATE.UNAVAILABLE;
                }
                simOperator = tm.getSimOperator();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (simOperator == null || simOperator.length() < 3) {
                return GDPR_STATE.UNAVAILABLE;
            }

            // 0 stays as the result when parsing fails, and the mcc < 1 check turns that into
            // UNAVAILABLE.
            int mcc = 0;
            try {
                mcc = Integer.parseInt(simOperator.substring(0, 3));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mcc < 1) {
                return GDPR_STATE.UNAVAILABLE;
            }
            return gdprMccCodes.contains(mcc) ? GDPR_STATE.IN_GDPR : GDPR_STATE.NOT_IN_GDPR;
        }
    };

    public static final GdprChecker combinedChecker = new GdprChecker() {
        @Override
        public boolean check(Context context) {
            // A readable SIM always decides the result; the locale is consulted only when the SIM
            // state is UNAVAILABLE.
            GDPR_STATE state = simOperatorChecker.getState(context);
            if (state != GDPR_STATE.UNAVAILABLE) {
                return state == GDPR_STATE.IN_GDPR;
            }

            return localeChecker.check(context);
        }
    };

    public static final GdprChecker defaultChecker = combinedChecker;

    private static GdprChecker overrideChecker = null;

    public static List<String> gdprCountryCodes = Arrays.asList("AT", "IT", "BE", "BG", "LV", "LT", "HR", "LU", "CY", "MT",
            "CZ", "CS", "NL", "DK", "PL", "EE", "PT", "FI", "SF", "RO", "SK", "FR", "DE", "SI", "GR", "ES", "HU", "SE",
            "IE", "GB", "GF");

    /**
     * Boxed Integers, so contains(mcc) compares by equals after autoboxing the parsed int.
     */
    public static List<Integer> gdprMccCodes = Arrays.asList(232, 222, 206, 284, 247, 246, 219, 270, 280, 278, 230, 204,
            238, 260, 248, 268, 244, 226, 231, 208, 340, 647, 547, 546, 308, 262, 293, 202, 214, 216, 240, 272, 234,
            235, 365, 995, 348, 346, 750,266,354);

    public static boolean isInGdpr(Context context) {
        if (overrideChecker == null) {
            return defaultChecker.check(context);
        } else {
            return overrideChecker.check(context);
        }
    }
}
