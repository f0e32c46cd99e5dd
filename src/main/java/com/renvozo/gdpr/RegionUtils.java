/*
 * Works out the user's country from the SIM operator's mobile country code (MCC), with a stored
 * nation code and a remotely configured country code as fallbacks. countryCode and isChina read
 * the first three digits of the SIM operator string. When no SIM is ready, the string is too short
 * or the digits don't parse to a positive number, they fall back to the remote or stored code. A
 * non-empty remote code other than NONE's code wins over the SIM on both paths. isChina caches its
 * answer in a static field, while countryCode recomputes on every call.
 */
package com.renvozo.gdpr;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renvozo.common.AppLocalConfig;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.LanguageUtils;

import app.prefs.PreferenceUtils;
import toast.ToastUtil;

import java.util.Arrays;
import java.util.List;

public enum RegionUtils {
    /**
     * Single enum constant, used as the one shared instance.
     */
    INSTANCE;
    
    /**
     * Null until the first isChina call fills it; nothing here resets it, so later changes to the
     * SIM or configuration are not seen.
     */
    private static Boolean sIsChina = null;

    public enum COUNTRY {
        /**
         * NONE and OTHER have negative MCCs, so getCountryByMCC, which only searches for
         * non-negative input, can never return them through a match.
         */
        NONE("NONE", -1),
        OTHER("OTHER", -2),
        China("CN", 460),
        HongKong("HK", 454),
        Macao("MO", 455),
        TaiWan("TW", 466),
        Thailand("TH", 520),
        India("IN", 404),
        Indonesia("ID", 510),
        Brazil("BR", 724),
        Japan("JP", 440),
        Korea_KR("KR", 450),
        Korea_KP("KP", 467),
        UnitedStates("US", 310),
        Canada("CA", 302),
        Australia("AU", 505),
        Malaysia("MY", 502),
        Singapore("SG", 525),
        Mongolia("MN", 428),
        Philippines("PH", 515),
        VietNam("VN", 452),
        Lao("LA", 457),
        Cambodia("KH", 456),
        Myanmar("MM", 414),
        BruneiDarussalam("BN", 528),
        TimorLeste("TL", 514);
        
        /**
         * The four constants both isChinaBy methods test; isCommunity checks the same four
         * directly.
         */
        private static final List<COUNTRY> CHINA_COUNTRY_CODE = Arrays.asList(new COUNTRY[]{China, HongKong, Macao, TaiWan});
        private String code;
        private int mcc;

        private COUNTRY(String code, int mcc) {
            this.code = code;
            this.mcc = mcc;
        }

        /**
         * Codes come back in declaration order, starting with "NONE" and "OTHER".
         */
        public static String[] getAllCountryCode() {
            String[] result = new String[values().length];
            int i = 0;
            for (COUNTRY country : values()) {
                result[i] = country.code;
                i++;
            }
            return result;
        }

        /**
         * Match is exact and case-sensitive, so "cn" gives OTHER while "CN" gives China; null or
         * empty input gives NONE. The result is logged on every call.
         */
        public static COUNTRY getCountryByCode(String code) {
            COUNTRY result = OTHER;
            if (!TextUtils.isEmpty(code)) {
                COUNTRY[] values = values();
                int length = values.length;
                int i = 0;
                while (i < length) {
                    COUNTRY country = values[i];
                    if (!country.code.equals(code)) {
                        i++;
                    } else {
                        result = country;
                        break;
                    }
                }
            } else {
                result = NONE;
            }
            PugLog.recordLevel1("dcq", "getCountryByCode result = " + result.toString());
            return result;
        }

        /**
         * Negative input gives NONE, 460 gives China, and 0 or an unlisted code gives OTHER.
         */
        public static COUNTRY getCountryByMCC(int mcc) {
            COUNTRY result = OTHER;
            if (mcc >= 0) {
                COUNTRY[] values = values();
                int length = values.length;
                int i = 0;
                while (i < length) {
                    COUNTRY country = values[i];
                    if (country.mcc != mcc) {
                        i++;
                    } else {
                        result = country;
                        break;
                    }
                }
            } else {
                result = NONE;
            }
            PugLog.recordLevel1("dcq", "getCountryByMCC result = " + result.toString());
            return result;
        }

        public String getCode() {
            return this.code;
        }

        /**
         * Unlike getCountryByCode this ignores case, so "hk" counts as China; null returns false.
         */
        public static boolean isChinaByCode(String code) {
            for (COUNTRY country : CHINA_COUNTRY_CODE) {
                if (country.code.equalsIgnoreCase(code)) {
                    return true;
                }
            }
            return false;
        }

        public static boolean isChinaByMCC(int mcc) {
            for (COUNTRY country : CHINA_COUNTRY_CODE) {
                if (country.mcc == mcc) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Used in the log lines, for example COUNTRY{code='CN', mcc=460}.
         */
        @Override
        public String toString() {
            return "COUNTRY{code='" + this.code + '\'' + ", mcc=" + this.mcc + '}';
        }
    }

    /**
     * The MCC is only used when no remote code is configured; otherwise the remote path decides.
     */
    private COUNTRY getCountryByMcc(int mcc) {
        String countryCode = AppLocalConfig.app_country_code.getConfigOption();
        PugLog.recordLevel1Format("HomeStyleHelper", "getCountryByMcc %d", Integer.valueOf(mcc));
        if (!TextUtils.isEmpty(countryCode) && !countryCode.equals(COUNTRY.NONE.getCode())) {
            return getCountryByRemote();
        }
        return COUNTRY.getCountryByMCC(mcc);
    }

    /**
     * The remote config code takes precedence over the stored "key_nation_code"; when both are
     * missing the empty string converts to NONE.
     */
    private COUNTRY getCountryByRemote() {
        String country = PreferenceUtils.getString(BaseApplication.getApplication(), "key_nation_code");
        if (TextUtils.isEmpty(country)) {
            country = "";
        }
        String adsRemoteCountry = AppLocalConfig.app_country_code.getConfigOption();
        if (!(TextUtils.isEmpty(adsRemoteCountry) || adsRemoteCountry.equals(COUNTRY.NONE.getCode()))) {
            country = adsRemoteCountry;
        }
        PugLog.logDefaultFormat("HomeStyleHelper", "getCountryByRemote country=%s", country);
        return convertTo(country);
    }

    /**
     * Same precedence as getCountryByRemote, but a missing code counts as China here, whereas
     * getCountryByRemote returns NONE.
     */
    private boolean isChinese() {
        String nationCode = PreferenceUtils.getString(BaseApplication.getApplication(), "key_nation_code");
        if (TextUtils.isEmpty(nationCode)) {
            nationCode = "";
        }
        String adsRemoteCountry = AppLocalConfig.app_country_code.getConfigOption();
        if (!(TextUtils.isEmpty(adsRemoteCountry) || adsRemoteCountry.equals(COUNTRY.NONE.getCode()))) {
            nationCode = adsRemoteCountry;
        }
        if (AppConfig.isNotRestricted()) {
            ToastUtil.showToastWithDuration("国家代号：" + nationCode, 1);
        }
        if (TextUtils.isEmpty(nationCode)) {
            return true;
        }
        return COUNTRY.isChinaByCode(nationCode);
    }

    /**
     * For example a SIM operator of "46001" gives MCC 460 and China when no remote code is set;
     * "abc01" fails to parse, leaves mcc at 0 and takes the remote fallback.
     */
    public COUNTRY countryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getBaseApplication().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return getCountryByRemote();
        }
        String simOperator = telephonyManager.getSimOperator();
        if (simOperator == null || simOperator.length() < 3) {
            return getCountryByRemote();
        }
        int mcc = 0;
        try {
            mcc = Integer.parseInt(simOperator.substring(0, 3));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mcc < 1) {
            return getCountryByRemote();
        }
        return getCountryByMcc(mcc);
    }

    /**
     * Returns the constant's name, such as "HongKong", not its two-letter code.
     */
    public String getCountryName() {
        return countryCode().name();
    }

    /**
     * Follows the same order of checks as countryCode, but every fallback goes through isChinese,
     * and the answer is cached after the first call.
     */
    public boolean isChina() {
        if (sIsChina == null) {
            TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getBaseApplication().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                sIsChina = Boolean.valueOf(isChinese());
            } else if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
                sIsChina = Boolean.valueOf(isChinese());
            } else {
                String simOperator = telephonyManager.getSimOperator();
                if (simOperator == null) {
                    sIsChina = Boolean.valueOf(isChinese());
                } else if (simOperator.length() < 3) {
                    sIsChina = Boolean.valueOf(isChinese());
                } else {
                    int mcc = 0;
                    try {
                        mcc = Integer.parseInt(simOperator.substring(0, 3));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A SIM code that fails to parse leaves mcc at 0 and takes the fallback.
                    if (mcc < 1) {
                        sIsChina = Boolean.valueOf(isChinese());
                    } else {
                        // As in getCountryByMcc, a configured remote code overrides the SIM's MCC.
                        String adsRemoteCountry = AppLocalConfig.app_country_code.getConfigOption();
                        if (!TextUtils.isEmpty(adsRemoteCountry) && !adsRemoteCountry.equals(COUNTRY.NONE.getCode())) {
                            sIsChina = Boolean.valueOf(isChinese());
                        } else {
                            sIsChina = Boolean.valueOf(COUNTRY.isChinaByMCC(mcc));
                        }
                    }
                }
            }
        }
        return sIsChina.booleanValue();
    }

    /**
     * True for the four Chinese-region constants or when LanguageUtils reports Chinese;
     * countryCode is recomputed on each call.
     */
    public boolean isCommunity() {
        COUNTRY country = countryCode();
        if (country == COUNTRY.China || country == COUNTRY.HongKong || country == COUNTRY.Macao || country == COUNTRY.TaiWan || LanguageUtils.isChinese()) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to getCountryByCode, so empty input gives NONE and an unknown code gives OTHER.
     */
    public static COUNTRY convertTo(String code) {
        return COUNTRY.getCountryByCode(code);
    }
}
