package analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The analytics service as the crash reporter sees it: it logs events under an origin and lets
 * one listener per origin hear the events it logs.
 */
public interface AnalyticsHub {

    void logEvent(@NonNull String origin, @NonNull String name, @Nullable Bundle params);

    /** Null when the origin already has a listener. */
    @Nullable
    ConnectorListener registerListener(@NonNull String origin, @NonNull MessageListener listener);

    /** Hears the analytics service's messages: an id and the event ("name", "params"). */
    interface MessageListener {
        void onMessage(int id, @Nullable Bundle extras);
    }

    /** A registered listener; unregister stops it. */
    interface ConnectorListener {
        void unregister();
    }
}
