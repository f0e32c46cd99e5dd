package events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import crash.nativebridge.Logger2;

/**
 * The forwarder while no analytics service is there: the event is dropped.
 */
public class DefaultEventForwarder implements EventForwarder {
    @Override
    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        Logger2.getLogger().debug("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
