package events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import analytics.AnalyticsHub;

/**
 * Logs the crash reporter's events to the analytics service under the crash reporter's origin
 * ("clx").
 */
public class AnalyticsEventAdapter implements EventForwarder {
    private final AnalyticsHub analytics;

    public AnalyticsEventAdapter(@NonNull AnalyticsHub analytics) {
        this.analytics = analytics;
    }

    @Override
    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        analytics.logEvent("clx", name, params);
    }
}
