/*
 * Returns the network operator name, but only when READ_PHONE_STATE is granted and the SIM reports
 * ready. Otherwise it returns defaultName, and any exception is swallowed without logging.
 */
package apm.util;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 获取设备运营商名字
 */
public class OperatorUtil {

    public static String getOperatorName(Context context, String defaultName) {
        String operatorName = defaultName;
        try {
            if (!CommonUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return defaultName;
            }

            TelephonyManager mTelephonyMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (mTelephonyMgr == null) {
                return defaultName;
            }

            // A SIM in any state other than ready keeps defaultName, even if an operator name
            // could be read.
            if (mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String operator = mTelephonyMgr.getNetworkOperatorName();

                if (operator != null) {
                    operatorName = operator;
                }
            }

        } catch (Exception e) {

        }

        return operatorName;
    }
}
