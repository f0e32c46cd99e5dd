/*
 * Reads the SIM serial number and the device id through the telephony service. Each read needs
 * READ_PHONE_STATE and returns defaultValue on a missing permission, a null result or an
 * exception. Errors are logged only when ApmLog is enabled.
 */
package apm.util;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 获取手机采样id
 */
public class PhoneIdUtil {

    public static String getIccid(Context context, String defaultValue) {
        try {
            if (!CommonUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return defaultValue;
            }

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service is treated like a missing value.
            if (tm == null) {
                return defaultValue;
            }

            String iccid = tm.getSimSerialNumber();
            if (iccid != null) {
                return iccid;
            }
        } catch (Exception e) {
            if (ApmLog.isEnabled()) {
                ApmLog.error("getICCID errors.", e);
            }
        }

        return defaultValue;
    }


    public static String getImei(Context context, String defaultValue) {
        try {
            if (!CommonUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return defaultValue;
            }

            String imei;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // No null check on the service here. A null service raises an exception, which is
            // caught below and gives defaultValue.
            imei = tm.getDeviceId();

            if (imei != null) {
                return imei;
            }
        } catch (Exception e) {
            if (ApmLog.isEnabled()) {
                ApmLog.error("getIMEI errors.", e);
            }
        }

        return defaultValue;
    }


}
