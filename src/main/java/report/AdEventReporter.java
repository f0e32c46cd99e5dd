package report;

import android.net.Uri;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;
import com.renvozo.business.ads.utils.asyn.AsyncExecutor;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import ads.analytics.AdAnalytics;
import ads.analytics.MacroReplaceManager;
import logging.Logger2;

/**
 * Reports what the user did with an ad: click and play events go to the ad analytics, tracking
 * links are requested (their macros filled first), and a click no view handled opens the ad's link.
 */
public final class AdEventReporter {
    private static final String TAG = "AdEventReporter";

    private AdEventReporter() {
    }

    /** A click on the ad's download button: the event, how it was clicked, and the download type. */
    public static void reportClick(String eventId, String clickType, int downloadType, AdDataBean adData,
                                   KitRequest request, Map<String, String> eventParams, String reportTag,
                                   SyncLoadParams params) {
        AdAnalytics.logClick2(params, eventId, clickType, reportTag, String.valueOf(downloadType));
    }

    public static void reportEvent(String event, String eventType, AdDataBean adData, KitRequest request,
                                   String positionId, SyncLoadParams params) {
        reportEvent(event, eventType, adData, request, null, positionId, params);
    }

    /** A named event of the ad (play, skip), reported for its position. */
    public static void reportEvent(String event, String eventType, AdDataBean adData, KitRequest request,
                                   Map<String, String> eventParams, String positionId, SyncLoadParams params) {
        AdAnalytics.logClick2(params, event, eventType, positionId, "1");
    }

    /** A click that no view handled: the ad's link is opened. */
    public static void handleClick(Uri uri, AdDataBean adData, KitRequest request, SyncLoadParams params,
                                   Map<String, String> eventParams) {
        MtbAdSingleMediaViewGroup.launchByUri2(GlobalAdConfig.getApplication(), uri, params,
                adData == null ? null : adData.report_info, null, null);
    }

    /** Requests the tracking links after filling their macros for the ad and the action. */
    public static void reportUrls(List<String> urls, SyncLoadParams params, int adAction) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        reportUrls(MacroReplaceManager.replaceTrackingUrls(urls, params, adAction));
    }

    /** Requests each tracking link once, off the main thread; a failed request is only logged. */
    public static void reportUrls(final List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        AsyncExecutor.execute(TAG, new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        Logger2.debug(TAG, "tracking " + url + " -> " + connection.getResponseCode());
                    } catch (Exception e) {
                        Logger2.debug(TAG, "tracking " + url + " failed: " + e);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        });
    }
}
