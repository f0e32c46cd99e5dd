/*
 * Stand-in for China Mobile's one-tap login SDK, which no registry serves; the operator login
 * service is not rebuilt. getNetworkType answers from the device's SIM operator code: operatortype
 * "1" China Mobile, "2" China Unicom, "3" China Telecom, absent for any other or no SIM.
 */
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {

    private static AuthnHelper instance;

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper();
        }
        return instance;
    }

    public JSONObject getNetworkType(Context context) {
        JSONObject result = new JSONObject();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        String type = null;
        if (operator != null) {
            switch (operator) {
                case "46000": case "46002": case "46004": case "46007": case "46008":
                    type = "1";
                    break;
                case "46001": case "46006": case "46009":
                    type = "2";
                    break;
                case "46003": case "46005": case "46011":
                    type = "3";
                    break;
                default:
                    break;
            }
        }
        try {
            if (type != null) {
                result.put("operatortype", type);
            }
        } catch (JSONException e) {
            return result;
        }
        return result;
    }
}
