/*
 * Assembles the JSON event for one image-processing run and maps task classes to the timing field
 * names that StatisticsParams fills in. buildEvent starts from the caller's details map, so the
 * timing entries collected there end up beside the fixed fields. Those fixed fields include the
 * refined failure step, the mapped result code and, in a custom environment, the processing
 * domain.
 */
package stats;

import android.text.TextUtils;

import app.beautify.task.FileDownloadTask;
import app.beautify.task.ImageCompressTask;
import app.beautify.task.StatusQueryTask;

import com.renvozo.library.cloudbeautify.bean.StatusResponse;

import java.lang.reflect.Type;
import java.util.HashMap;

import common.ApiUrls;

import org.json.JSONObject;

public class StatisticsBuilder {
    /**
     * Shared with every StatisticsParams made by createParams, which keeps this reference rather
     * than a copy, so all instances see the same class-to-name table.
     */
    private static final HashMap<Type, String> typeNames = new HashMap<>();

    static {
        typeNames.put(ImageCompressTask.class, "pic_process_time");
        typeNames.put(StatusQueryTask.class, "status_time");
        typeNames.put(FileDownloadTask.class, "download_time");
    }

    public static JSONObject buildEvent(String uid, int fromApp, int result, String groupId, String effectId, StatusResponse status, String failStep, int totalTime, HashMap<String, String> details, String code, int picSource) {
        JSONObject data = null;
        try {
            data = details != null ? new JSONObject(details) : new JSONObject();
            data.put("fromApp", fromApp);
            data.put("groupId", groupId);
            data.put("effectId", effectId);
            if (status != null) {
                data.put("picId", status.getPicId());
            }
            // A combined "upload_handle" step is narrowed using the timings already in details. If
            // an upload_time or handle_time entry exists, the failure is placed in the handle
            // step, otherwise in upload; without details it stays as given.
            if (details != null && failStep != null && failStep.equals("upload_handle")) {
                if (details.containsKey("upload_time") || details.containsKey("handle_time")) {
                    failStep = "handle";
                } else {
                    failStep = "upload";
                }
            }
            // A successful run always reports "none" here, whatever failStep was passed.
            if (result != 0) {
                data.put("fail_step", failStep);
            } else {
                data.put("fail_step", "none");
            }
            data.put("result", resultCode(result, status));
            data.put("total_time", totalTime);
            if (ApiUrls.isCustomEnvironment(ApiUrls.getEnvironment())) {
                String url = ApiUrls.getProcessUrl();
                // Drops one trailing slash so the domain is recorded without it.
                String origin = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
                data.put("process_domain", origin);
            }
            data.put("uid", uid);
            data.put("action_type", "handle");
            if (!TextUtils.isEmpty(code)) {
                data.put("code", code);
            }
            data.put("pic_source", picSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static StatisticsParams createParams() {
        return new StatisticsParams(typeNames);
    }

    /**
     * Maps the run result to the reported code. 0 and -2 pass through, and -1 reports the server
     * status, or 3 when no status arrived. -4 becomes -5, and anything else, for example 7,
     * becomes -3.
     */
    private static int resultCode(int result, StatusResponse status) {
        if (result == 0) {
            return result;
        }
        if (result == -1) {
            return status != null ? status.getStatus() : 3;
        }
        if (result == -2) {
            return result;
        }
        if (result == -4) {
            return -5;
        }
        return -3;
    }
}
