/*
 * Mutable record of one upload: its timings, sizes, domains, token timings and outcome.
 * recordError sorts a PuffModels.UploadResult by its error step into the result code and also
 * appends a short prefixed code to clientErrorCodeList. markCancelled sets the cancel code over
 * whatever was there before. toString prints most fields but leaves out partKey, retries and
 * extra.
 */
package device.puff;

import java.util.ArrayList;

import org.json.JSONObject;

import com.renvozo.puff.PuffModels;

public class PuffStatistics {
    /**
     * Timestamps and durations start at -1 until set.
     */
    public long uploadTimeMillis = -1; // 耗时
    public long uploadStartTimeMillis = -1;
    public long uploadEndTimeMillis = -1;


    public int mode = -1;

    /**
     * 文件类型
     */
    public String fileType;

    /**
     * 文件大小
     */
    public long fileSize = -1;


    /**
     * 文件的key
     */
    public String fileKey = "";

    /**
     * Starts at 0, unlike the size fields, which start at -1.
     */
    public long bytesWritten = 0;

    /**
     * 分块大小
     */
    public long chunkSize = -1;

    /**
     * 上传到服务器的域名列表
     */
    public ArrayList<String> domainList = new ArrayList<>();

    /**
     * http状态码
     */
    public int httpCode;

    /**
     * cdn的地址
     */
    public ArrayList<String> cdnAddressList = new ArrayList<>();

    /**
     * 单次获取token的开始时间
     */
    public long tokenStartTimeMillis = -1;
    public long tokenEndTimeMillis = -1;

    /**
     * 模块
     */
    public String module;

    public String partKey;

    /**
     * 总上传字节数
     */
    public volatile long uploadedSize = -1;
    public int retries;

    public ArrayList<String> clientErrorCodeList = new ArrayList<>();


    // 0 => 完成
    // -1 => token 出错
    // -2 => 上传出错
    // -3 => 取消
    // -999 => 其他错误
    // -888 => 默认值
    public int result = -888;

    /**
     * A null result changes nothing. httpCode is copied first. Success needs both no error and a
     * response, so a result with neither gets -999, as does any error step other than "token" or
     * "upload".
     */
    private void recordErrorResult(PuffModels.UploadResult result) {
        if (result == null) {
            return;
        }
        httpCode = result.statusCode;
        PuffModels.PuffError error = result.error;
        if (error == null && result.response != null) {
            this.result = 0; // 真正完成
        } else if (error != null && "token".equals(error.step)) {
            // token 出错了
            this.result = -1;
        } else if (error != null && "upload".equals(error.step)) {
            // 服务器出错
            this.result = -2;
        } else {
            this.result = -999; // 其他错误
        }
    }

    public void recordError(PuffModels.UploadResult result) {
        // Both steps read the same result; a null or error-free result adds no list entry.
        recordErrorResult(result);
        recordClientError(result);
    }

    public void recordClientError(PuffModels.UploadResult result) {
        if (result != null && result.error != null) {
            // 出错了
            StringBuilder add = new StringBuilder();
            // An error with step "upload" and code 5 yields "qn:5"; a null step falls to the else
            // branch and yields "c:" plus the code.
            if ("token".equals(result.error.step)) {
                // token 出错了
                add.append("t:");
            } else if ("upload".equals(result.error.step)) {
                // 服务器出错
                add.append("qn:");
            } else {
                add.append("c:"); // 客户端错误
            }
            add.append(result.error.code);
            // 加上错误码
            this.clientErrorCodeList.add(add.toString());
        }
    }

    public void markCancelled() {
        // Overwrites any earlier result code, including 0.
        this.result = -3; // 取消
    }

    /**
     * 错误消息
     */
    public String errorMessage;

    public JSONObject extra;

    @Override
    public String toString() {
        return "PuffStatics{" +
                "uploadTimeMillis=" + uploadTimeMillis +
                ", uploadStartTimeMillis=" + uploadStartTimeMillis +
                ", uploadEndTimeMillis=" + uploadEndTimeMillis +
                ", mode=" + mode +
                ", fileType='" + fileType + '\'' +
                ", fileSize=" + fileSize +
                ", fileKey='" + fileKey + '\'' +
                ", bytesWritten=" + bytesWritten +
                ", chunkSize=" + chunkSize +
                ", domainList=" + domainList +
                ", httpCode=" + httpCode +
                ", cdnAddressList=" + cdnAddressList +
                ", tokenStartTimeMillis=" + tokenStartTimeMillis +
                ", tokenEndTimeMillis=" + tokenEndTimeMillis +
                ", module='" + module + '\'' +
                ", uploadedSize=" + uploadedSize +
                ", clientErrorCodeList=" + clientErrorCodeList +
                ", result=" + result +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
