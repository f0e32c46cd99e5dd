/*
 * Works out the device's mobile carrier as a MobileOperator and caches the carrier name in the
 * shared static DeviceIdProvider.operatorName. On the first call it asks AuthnHelper for the
 * network type and maps its operator code to a name. If that fails or yields nothing, it falls
 * back to DeviceIdProvider.fetchOperatorName. Once a non-empty name is stored, later calls skip
 * both lookups and only map the name to a constant.
 */
package com.renvozo.library.account.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.renvozo.library.account.open.MobileOperator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileOperatorHelper {

    /**
     * Maps the operator codes "1", "2" and "3" to the same name strings that currentOperator
     * matches; any other code is ignored.
     */
    private static final Map<String, String> operatorNames;

    static {
        operatorNames = new HashMap<>();
        operatorNames.put("1", "中国移动");
        operatorNames.put("2", "中国联通");
        operatorNames.put("3", "中国电信");
    }

    @Nullable
    private static MobileOperator currentOperator() {
        // Any other non-empty name gives null. Since that name stays cached, later calls also
        // return null without looking again.
        switch (DeviceIdProvider.operatorName) {
            case "中国电信":
                return MobileOperator.CTCC;
            case "中国联通":
                return MobileOperator.CUCC;
            case "中国移动":
                return MobileOperator.CMCC;
            default:
                return null;
        }
    }

    @Nullable
    public static MobileOperator getMobileOperator(Context context) {
        if (TextUtils.isEmpty(DeviceIdProvider.operatorName)) {
            try {
                // The permission checks only log their results, and only when logging is on; a
                // missing permission does not stop the lookup.
                if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                    //校验接口权限
                    boolean hasPermission =
                            ContextCompat.checkSelfPermission(context, "android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED;
                    if (!hasPermission) {
                        AccountSdkLog.error("No Internet permission!");
                    } else {
                        AccountSdkLog.debug("android.permission.INTERNET is granted !");
                    }

                    hasPermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
                    if (!hasPermission) {
                        AccountSdkLog.error("No Permission android.permission.READ_PHONE_STATE");
                    } else {
                        AccountSdkLog.debug("android.permission.READ_PHONE_STATE is granted !");
                    }
                    hasPermission = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
                    if (!hasPermission) {
                        AccountSdkLog.error("No Permission android.permission.ACCESS_NETWORK_STATE");
                    } else {
                        AccountSdkLog.debug("android.permission.ACCESS_NETWORK_STATE is granted !");
                    }
                    hasPermission = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED;
                    if (!hasPermission) {
                        AccountSdkLog.error("No Permission android.permission.ACCESS_WIFI_STATE");
                    } else {
                        AccountSdkLog.debug("android.permission.ACCESS_WIFI_STATE is granted !");
                    }
                }
                // Any exception thrown here or while reading the result is caught below and
                // ignored, so control still reaches the fallback.
                JSONObject network = AuthnHelper.getInstance(context).getNetworkType(context);
                if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                    AccountSdkLog.info("getMobileOperator result :"+network.toString());
                }
                // For example, a response whose operatortype is "2" stores the second table name,
                // which currentOperator turns into CUCC. An absent key or an unknown code leaves
                // the name empty, so the fallback runs.
                if (network.has("operatortype")) {
                    String operator = network.optString("operatortype");
                    if (!TextUtils.isEmpty(operator) && operatorNames.containsKey(operator)) {
                        DeviceIdProvider.operatorName = operatorNames.get(operator);
                    }
                }
            } catch (Exception ignore) {
            }
            //获取失败时改用 DeviceIdProvider 获取运营商名称
            if (TextUtils.isEmpty(DeviceIdProvider.operatorName)){
                DeviceIdProvider.operatorName = DeviceIdProvider.fetchOperatorName(context);
            }
        }
        MobileOperator operator = currentOperator();
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("Mobile Operator is : " + operator);
        }
        return operator;
    }
}
