/*
 * Hands an analytics event to in-process listeners through a local broadcast, and when download
 * logging is on also posts the same fields as a form over HTTP. postEventDefault fixes the event
 * type to 3 and delegates to postEvent. The logging flag is read once at class load, so it
 * controls both the debug log and the extra HTTP post.
 */
package analytics2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvozo.mtcpdownload.util.DownloadLogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AnalyticsReporter {

    /**
     * Captured once when the class loads, so later changes to DownloadLogUtils.isEnabled do not
     * affect this class.
     */
    private static final boolean logEnabled = DownloadLogUtils.isEnabled;

    public static void postEvent(Context context, int eventSource, String eventId,
                                 int eventType, HashMap<String, String> eventParams) {
        if (logEnabled) {
            DownloadLogUtils.d("MTAnalyticsAdapter", "postEventData() called with: context = [" + context
                    + "], eventSource = [" + eventSource + "], eventId = [" + eventId
                    + "], eventType = [" + eventType + "], eventParams = [" + eventParams + "]");
        }
        // A null context returns before the broadcast, because LocalBroadcastManager needs one;
        // the HTTP post is skipped as well.
        if (context == null) return;

        // Receivers registered locally for this action read the four extras under these keys;
        // eventParams travels as a Serializable HashMap.
        Intent intent = new Intent("com.renvozo.library.analytics.ACTION_EVENT_POST");
        intent.putExtra("KEY_LOG_EVENT_SOURCE", eventSource);
        intent.putExtra("KEY_LOG_EVENT_TYPE", eventType);
        intent.putExtra("KEY_LOG_EVENT_ID", eventId);
        intent.putExtra("KEY_LOG_EVENT_PARAMS", eventParams);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


        // With logging enabled, the event is also posted to the report endpoint
        if (logEnabled) {
            // A new client is built per event, with the redirect interceptor added so the request
            // can be rewritten before it is sent.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(appserver.ServerRedirect.interceptor()).build();
            FormBody.Builder formBuilder = new FormBody.Builder();

            // Caller params are added first and the three fixed fields after; FormBody keeps
            // duplicates, so a param named like a fixed key is sent twice.
            Iterator<Map.Entry<String, String>> iterator = eventParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                formBuilder.add(next.getKey(), next.getValue());
            }
            formBuilder.add("KEY_LOG_EVENT_SOURCE", "" + eventSource);
            formBuilder.add("KEY_LOG_EVENT_TYPE", "" + eventType);
            formBuilder.add("KEY_LOG_EVENT_ID", eventId);
            Request request = new Request.Builder()
                    .url("http://203.0.113.10/download_info/report/")
                    .post(formBuilder.build())
                    .build();
            // enqueue is asynchronous: postEvent returns at once and both callbacks run later on
            // an OkHttp worker thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DownloadLogUtils.d("MTAnalyticsAdapter", "onFailure() called with: call = [" + call + "], e = [" + e.toString() + "]");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("MTAnalyticsAdapter", response.message() + " " + response.code() + " " + response.isSuccessful());
                    Headers headers = response.headers();
                    for (int i = 0; i < headers.size(); i++) {
                        DownloadLogUtils.d("MTAnalyticsAdapter", headers.name(i) + ":" + headers.value(i));
                    }
                    // string() reads the whole body and closes it, so the body cannot be read
                    // again after this line.
                    DownloadLogUtils.d("MTAnalyticsAdapter", "onResponse: " + response.body().string());
                }
            });
        }

    }

    public static void postEventDefault(Context context, int eventSource, String eventId,
                                        HashMap<String, String> eventParams) {
        postEvent(context, eventSource, eventId, 3,
                eventParams);
    }
}
