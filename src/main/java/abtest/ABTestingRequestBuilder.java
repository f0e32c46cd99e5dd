/*
 * Builds the binary body of the experiment-code request. Identifiers are gathered into a JSON
 * object, encrypted with the configured AES key, and framed behind a header of type byte, length,
 * app key and key version. Any exception yields null.
 */
package abtest;

import android.os.Build;
import android.text.TextUtils;

import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.content.SensitiveData;
import com.renvozo.library.analytics.sdk.content.SensitiveDataControl;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventDeviceInfoHelper;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import abutil.AesCipher;
import abutil.BytesCodec;
import app.auth.util.Md5Util;

class ABTestingRequestBuilder {

    private static final String TAG = "ABTestingRequest";

    public static byte[] buildRequestBody() {
        try {
            final TeemoContext context = TeemoContext.instance();
            final Map<String,String> requestParams = new HashMap<>();
            // 获取 GID
            final String gidAttr = Teemo.getGid();
            if (!TextUtils.isEmpty(gidAttr)) {
                if (context.getSensitiveDataControl(SensitiveData.GID) == SensitiveDataControl.MD5) {
                    requestParams.put("gid", Md5Util.generateMD5(gidAttr));
                } else {
                    requestParams.put("gid", gidAttr);
                }
            }
            // 账号数据
            final String uidAttr = EventDeviceInfoHelper.getUidAttr();
            // The account field is added only when the uid attribute is non-empty.
            if (!TextUtils.isEmpty(uidAttr)) {
                requestParams.put("meitu_account", uidAttr);
            }
            // 获取设备标识（Android Q 及以上使用 Android ID）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestParams.put("imei", EventDeviceInfoHelper.getProcessesAndroidId(context)[0]);
            } else {
                requestParams.put("imei", EventDeviceInfoHelper.getProcessesIMEI(context)[0]);
            }
            // 转成json请求体
            // body 数据使用 AES 加密
            final String requestJsonString = new JSONObject(requestParams).toString();
            TeemoLog.d(TAG, requestJsonString);
            // AES 密钥
            final byte[] requestJsonBytes = BytesCodec.hexToBytes(context.getAbSdkAesKey());
            // 加密后的JSONBody
            final byte[] encryptedRequestJsonBytes = AesCipher.encrypt(requestJsonString.getBytes("utf-8"), requestJsonBytes);
            // 14 counts the header fields before the ciphertext, assuming a 4-byte length and a
            // 16-hex-character app key that decodes to 8 bytes: 1 + 4 + 8 + 1. For example, 48
            // ciphertext bytes give a length of 62.
            final int packageLength = encryptedRequestJsonBytes.length + 14;

            /*
             * 请求包：功能类型 | 包长度 | appKey | 密钥版本号 | 加密后的 JSON 数据
             */
            return BytesCodec.concat(
                    new byte[]{3},  // 功能类型
                    BytesCodec.intToBytes(packageLength, true),  // 包长度
                    BytesCodec.hexToBytes(context.getAppKey()),
                    new byte[]{context.getAbSdkAesVersion()},  // 密钥版本号
                    encryptedRequestJsonBytes
            );
        } catch (Exception e) {
            // A missing context or a failed encryption ends here, and the caller treats null as
            // nothing to send.
            TeemoLog.e(TAG, e.toString());
        }
        return null;
    }

}
