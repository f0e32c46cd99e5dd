/*
 * Sends one performance report: post attaches the payload to the request under "Apm", runs it
 * through the given ApmSender, parses the reply into an ApmResponse and hands that to the optional
 * callback before returning it. Any exception along the way, including one thrown by the callback
 * itself, becomes an ApmResponse carrying the exception message, so callers get a response object
 * back either way.
 */
package app.apm.report;

import com.renvozo.grace.http.c_2;
import com.renvozo.grace.http.d_2;

import java.util.List;

import org.json.JSONObject;

import apm.ApmInfo;
import apm.ApmItem;
import apm.ApmResponse;
import apm.util.ApmLog;

/**
 * 发送性能上报
 */
public class ApmPostHelper {
    public static ApmResponse post(ApmSender sender, c_2 request, byte[] data, List<JSONObject> extLogs, List<ApmItem> apmEntities, ApmInfo.PostCallback callback) {
        request.addBytes("Apm", data);
        if (ApmLog.isEnabled()) {
            ApmLog.debug("apm post byte.len=" + (data == null ? 0 : data.length));
        }
        // Set just before the callback runs, so if onComplete itself throws, the catch block does
        // not report the same post to it a second time.
        boolean callbackInvoked = false;
        try {
            d_2 response = sender.execute(request);
            String responseText = response == null ? null : response.c();
            ApmResponse apmResponse = ApmResponse.parse(responseText);
            apmResponse.setApmEntities(apmEntities);
            apmResponse.setExtLogs(extLogs);
            boolean isSuccess = apmResponse.isSuccess();
            if (callback != null) {
                callbackInvoked = true;
                callback.onComplete(isSuccess, apmResponse);
            }
            String error = apmResponse.getError();
            // The logged text comes from the parsed response, not from the raw reply.
            responseText = apmResponse.getResponse();
            if (ApmLog.isEnabled()) {
                ApmLog.debug("apm post response:" + responseText + ", error: " + error);
            }
            return apmResponse;
        } catch (Exception e) {
            if (ApmLog.isEnabled()) {
                ApmLog.error("apm post error.", e);
            }
            // Same attachments as the success path, reported to the callback as failed unless it was already called.
            ApmResponse apmResponse = new ApmResponse();
            apmResponse.setError(e.getMessage());
            apmResponse.setApmEntities(apmEntities);
            apmResponse.setExtLogs(extLogs);
            if (callback != null && !callbackInvoked) {
                callback.onComplete(false, apmResponse);
            }
            return apmResponse;
        }
    }
}
