/*
 * Decodes the server's binary reply: a 6-byte header holding package length and status, followed
 * on success by AES ciphertext. The ciphertext is decrypted with the configured key into the codes
 * string. On any problem data stays null, which the manager treats as no new codes.
 */
package abtest;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;

import abutil.AesCipher;
import abutil.BytesCodec;

/**
 * 解析A/B 测试响应结果
 */
class ABTestingResponse {

    /** 响应结果中 Data　Body */
    private String data;

    // 包长度
    private int packageLength;
    // 响应状态码
    private int statusCode;

    ABTestingResponse(byte[] content) {
        // 响应至少包含 6 个字节的头部
        if (content == null || content.length < 6) {
            TeemoLog.e("ABTestingResponse", "ABTesting response is illegal");
            return;
        }
        // 包长度
        packageLength = BytesCodec.bytesToInt(new byte[] {content[0], content[1], content[2], content[3]}, true);

        statusCode = BytesCodec.bytesToInt(new byte[] {content[4], content[5]}, true);

        final TeemoContext context = TeemoContext.instance();
        // The full hex dump is logged only in immediate-debug mode or the test environment.
        if (context != null && (context.isImmediateDebugMode() || context.isTestEnvironment())) {
            TeemoLog.d("ABTestingResponse", BytesCodec.toHexString(content, true));
            TeemoLog.d("ABTestingResponse", "packageLen=" + packageLength + ", statusCode=" + statusCode);
        }

        // Status 1 marks success. Other values only log a reason: codes 100 and 200 to 203 are
        // mapped, and any other code is logged with an empty reason.
        if (statusCode == 1) {
            // 组包成功
            // 6 个字节头部之后为加密数据
            int dataStart = 6;
            // The length field covers the whole packet, so the ciphertext is packageLength minus
            // the 4 length bytes and 2 status bytes. For example, a 38-byte packet holds 32
            // ciphertext bytes starting at offset 6.
            int dataLength = packageLength - 4 - 2;
            // A declared length that differs from the bytes received discards the packet, which
            // also keeps the copy below in bounds.
            if (packageLength != content.length) {
                TeemoLog.d("ABTestingResponse", "ABTesting data is null");
                return;
            }

            byte[] requestJsonBytes = new byte[dataLength];
            System.arraycopy(content, dataStart, requestJsonBytes, 0, dataLength);
            try {
                // A decryption failure is logged and leaves data null.
                data = AesCipher.decrypt(requestJsonBytes, BytesCodec.hexToBytes(TeemoContext.instance().getAbSdkAesKey()));
            } catch (Exception e) {
                TeemoLog.e("ABTestingResponse", e.toString());
            }
        } else {
            // 组包失败
            String errorReason = "";
            switch (statusCode) {
                case 100: {
                    errorReason = "服务器内部错误";
                    break;
                }
                case 200: {
                    errorReason = "协议解析错误";
                    break;
                }
                case 201: {
                    errorReason = "上报协议版本号不正常";
                    break;
                }
                case 202: {
                    errorReason = "上报AES秘钥版本号错误";
                    break;
                }
                case 203: {
                    errorReason = "上报数据body解析失败";
                    break;
                }
            }
            TeemoLog.e("ABTestingResponse", "status error:" + statusCode + " message:" + errorReason);
        }
    }

    public String getData() {
        return data;
    }

}
