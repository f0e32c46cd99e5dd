/*
 * Stand-in for the country-location SDK (not the app's own code): tries the given sources in
 * order and reports the first country found. The SIM source reads the SIM card's country from
 * the phone service; the IP source needs the SDK's address service, which this stand-in lacks,
 * so it finds nothing. With no country found the listener is told onFailed.
 */
package com.renvozo.countrylocation;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class CountryLocationClient {
    private final Context context;
    private final Localizer.Type[] types;
    private LocateListener listener;

    public CountryLocationClient(Context context, LocateOptions options, Localizer.Type[] types) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.types = types;
    }

    public void setListener(LocateListener listener) {
        this.listener = listener;
    }

    public void startLocate() {
        for (Localizer.Type type : types) {
            String code = type == Localizer.Type.SIM ? simCountry() : null;
            if (!TextUtils.isEmpty(code)) {
                code = code.toUpperCase(Locale.US);
                if (listener != null) {
                    listener.onLocated(type, code, new LocationBean(code));
                }
                return;
            }
        }
        if (listener != null) {
            listener.onFailed();
        }
    }

    private String simCountry() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getSimCountryIso();
    }
}
