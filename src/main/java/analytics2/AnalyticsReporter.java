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

/**
 * Forwards analytics events as a local broadcast. When the download log switch is on, it also
 * posts the same fields as a form to a report endpoint.
 */
public class AnalyticsReporter {

    /**
     * Read once when the class loads, so later changes to DownloadLogUtils.isEnabled do not affect
     * this class.
     */
    private static final boolean logEnabled = DownloadLogUtils.isEnabled;

    public static void postEvent(Context context, int eventSource, String eventId,
                                 int eventType, HashMap<String, String> eventParams) {
        if (logEnabled) {
            DownloadLogUtils.d("MTAnalyticsAdapter", "postEventData() called with: context = [" + context
                    + "], eventSource = [" + eventSource + "], eventId = [" + eventId
                    + "], eventType = [" + eventType + "], eventParams = [" + eventParams + "]");
        }
        // A null context is logged, then nothing is broadcast or posted.
        if (context == null) return;

        Intent intent = new Intent("com.renvozo.library.analytics.ACTION_EVENT_POST");
        intent.putExtra("KEY_LOG_EVENT_SOURCE", eventSource);
        intent.putExtra("KEY_LOG_EVENT_TYPE", eventType);
        intent.putExtra("KEY_LOG_EVENT_ID", eventId);
        intent.putExtra("KEY_LOG_EVENT_PARAMS", eventParams);
        // The local broadcast stays inside this app process. Receivers registered for this action
        // read the extras under these key names.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


        // With logging enabled, the event is also posted to the report endpoint
        if (logEnabled) {
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder formBuilder = new FormBody.Builder();

            // Caller entries go in first, then the three fixed fields are added under the same
            // names used for the intent extras.
            Iterator<Map.Entry<String, String>> iterator = eventParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                formBuilder.a(next.getKey(), next.getValue());
            }
            formBuilder.a("KEY_LOG_EVENT_SOURCE", "" + eventSource);
            formBuilder.a("KEY_LOG_EVENT_TYPE", "" + eventType);
            formBuilder.a("KEY_LOG_EVENT_ID", eventId);
            Request request = new Request.Builder()
                    .m("http://203.0.113.10/download_info/report/")
                    .i(formBuilder.c())
                    .b();
            // The request runs asynchronously, and the callbacks arrive on an OkHttp thread, not
            // on the caller's thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DownloadLogUtils.d("MTAnalyticsAdapter", "onFailure() called with: call = [" + call + "], e = [" + e.toString() + "]");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Log.d("MTAnalyticsAdapter", response.o() + " " + response.c() + " " + response.i());
                    Headers headers = response.g();
                    for (int i = 0; i < headers.i(); i++) {
                        DownloadLogUtils.d("MTAnalyticsAdapter", headers.e(i) + ":" + headers.k(i));
                    }
                    DownloadLogUtils.d("MTAnalyticsAdapter", "onResponse: " + response.a().string());
                }
            });
        }

    }

    /**
     * Same as postEvent, with eventType fixed at 3.
     */
    public static void postEventDefault(Context context, int eventSource, String eventId,
                                        HashMap<String, String> eventParams) {
        postEvent(context, eventSource, eventId, 3,
                eventParams);
    }
}
