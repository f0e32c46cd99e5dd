/*
 * Passes data, an app key, a token and a PEM public key to a native library. The static block
 * tries to load that library when the class is first used. process reshapes the raw key with
 * formatPublicKey and then calls nativeProcess. process turns any Throwable into a logged null
 * result, including a library that failed to load or a null key, while getBodyNative is called
 * directly with no such guard.
 */
package com.renvozo.business.ads.analytics.dataprocessor;

import android.content.Context;

import com.renvozo.debug.Logger;

/**
 * 加密解密实现类
 *
 */

public class NativeProcessor {

    public native static byte[] nativeProcess(Context context, String appkey, int encryptVersion, String token, String key, byte[] data, int flagCode, int processType);

    public native static byte[] getBodyNative(Context context, String token, byte[] data);

    static {
        try {
            System.loadLibrary("mtbana-rsa-sdk");
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Wraps the raw key into 64-character lines between the PEM begin and end markers. A
     * 150-character key gives lines of 64, 64 and 22 characters, and an empty key gives only the
     * two marker lines.
     */
    private static String formatPublicKey(String keyString) {
        StringBuilder sb = new StringBuilder();
        sb.append("-----BEGIN PUBLIC KEY-----\n");
        int start = 0;
        while (start < keyString.length()) {
            int end = start + 64;
            if (end > keyString.length()) {
                sb.append(keyString.substring(start))
                        .append("\n");
                break;
            } else {
                sb.append(keyString.substring(start, end))
                        .append("\n");
            }
            start += 64;
        }
        sb.append("-----END PUBLIC KEY-----\n");
        return sb.toString();
    }

    public static byte[] process(Context context, String appkey, int encryptVersion, String token, String key, byte[] data, int flagCode, int processType) {
        Logger.debug("NativeProcessor", "appkey = " + appkey + " encryptVersion = " + encryptVersion + " rsaPubKey = " + key + " flagCode = " + flagCode + " dataFlag " + processType);
        try {
            return nativeProcess(context, appkey, encryptVersion, token, formatPublicKey(key), data, flagCode, processType);
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
        return null;
    }
}
