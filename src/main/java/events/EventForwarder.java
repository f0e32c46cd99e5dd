package events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Logs the crash reporter's events to the analytics service.
 */
public interface EventForwarder {
    void logEvent(@NonNull String name, @Nullable Bundle params);
}
