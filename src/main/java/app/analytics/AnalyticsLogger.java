/*
 * Thin static wrapper over AnalyticsReporter that drops any event whose context is null and
 * otherwise forwards period, event id and values unchanged.
 */
package app.analytics;

import android.content.Context;

import analytics2.AnalyticsReporter;

import java.util.HashMap;

public class AnalyticsLogger {
    public static void logEvent(Context context,
                                int period,
                                String eventId,
                                HashMap<String, String> values) {
        if (context == null) {
            return;
        }
        AnalyticsReporter.postEventDefault(context, period, eventId, values);
    }

    public static void logEventWithMode(Context context,
                                        int period,
                                        String eventId,
                                        HashMap<String, String> values) {
        if (context == null) {
            return;
        }
        // Differs from logEvent only by calling postEvent with a fixed extra argument of 1 instead
        // of postEventDefault.
        AnalyticsReporter.postEvent(context, period, eventId, 1, values);
    }
}
