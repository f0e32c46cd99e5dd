package upload2;

import com.renvozo.mtuploader.bean.MtUploadBean;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import upload3.UploadLog;

/**
 * Statistics required
 */
public class StatisticUploadUtil {

    /**
     * Gets the corresponding JSON string based on an instance of the MtUploadBean
     * @param uploadBean Instances of {@link com.renvozo.mtuploader.bean.MtUploadBean}
     * @return JSON strings
     */
    public static String toJson(MtUploadBean uploadBean) {
        JSONObject jsonParams = new JSONObject();

        // uploadBean and its statistic bean must be non-null. A null here throws outside the
        // JSONException handler.
        StatisticUploadBean statisticBean = uploadBean.getStatisticUploadBean();

        try {
            jsonParams.put("file_size", statisticBean.getFileSize());
            jsonParams.put("chunk_size", statisticBean.getChunkSize());
            jsonParams.put("mode", statisticBean.getMode());
            jsonParams.put("start_time", statisticBean.getStartTime());
            jsonParams.put("end_time", statisticBean.getEndTime());
            jsonParams.put("upload_time", statisticBean.getUploadTime());
            jsonParams.put("result", statisticBean.getResult());
            // org.json removes a key when its value is null, so an unset domain, token_app or
            // error_code is left out rather than written as null.
            jsonParams.put("domain", statisticBean.getDomain());
            jsonParams.put("token_app", statisticBean.getTokenApp());
            jsonParams.put("token_time", statisticBean.getTokenTime());
            jsonParams.put("progress", statisticBean.getProgress());
            jsonParams.put("error_code", statisticBean.getErrorCode());
        } catch (JSONException e) {
            // Any JSON error returns null instead of partial JSON, so callers must handle null.
            UploadLog.logDebug("MtStatisticUploadUtil", e.getMessage());
            return null;
        }
        return jsonParams.toString();
    }

    /**
     * Get file size
     * @param file File
     * @return file length, If the file does not exist, 0 is returned
     */
    public static long getFileLength(File file) {
        long length = 0;
        // file must be non-null. A missing file is logged and reported as 0, the same as an empty
        // file.
        if (file.exists()) {
            length = file.length();
        } else {
            // The file does not exist
            UploadLog.logDebug("MtStatisticUploadUtil","The file does not exist");
        }
        return length;
    }

}
