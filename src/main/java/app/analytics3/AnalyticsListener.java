/*
 * Receives analytics hub messages and pulls an event name and a parameter bundle out of each one.
 * It then routes the event to one of two callbacks, chosen by the "_o" origin value in those
 * parameters.
 */
package app.analytics3;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import analytics.AnalyticsHub;

import crash.nativebridge.Logger2;

import events.EventCallback;

class AnalyticsListener implements AnalyticsHub.MessageListener {
    private EventCallback clxListener;
    private EventCallback fallbackListener;

    private static void dispatchEvent(@Nullable EventCallback listener, @NonNull String name, @NonNull Bundle params) {
        if (listener == null) {
            return;
        }
        listener.onEvent(name, params);
    }

    private void dispatchByOrigin(@NonNull String name, @NonNull Bundle params) {
        // Only an exact "clx" origin goes to the clx callback. A missing "_o" or any other value
        // goes to the fallback callback, and a callback that was never set drops the event.
        EventCallback listener = "clx".equals(params.getString("_o")) ? this.clxListener : this.fallbackListener;
        dispatchEvent(listener, name, params);
    }

    @Override
    public void onMessage(int id, @Nullable Bundle bundle) {
        Logger2.getLogger().verbose(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", id, bundle));
        // Messages without extras or without a "name" are logged and then dropped. A missing
        // "params" bundle becomes an empty one, so a callback is never handed a null Bundle.
        if (bundle == null) {
            return;
        }
        String name = bundle.getString("name");
        if (name != null) {
            Bundle params = bundle.getBundle("params");
            if (params == null) {
                params = new Bundle();
            }
            dispatchByOrigin(name, params);
        }
    }

    public void setFallbackListener(@Nullable EventCallback listener) {
        this.fallbackListener = listener;
    }

    public void setClxListener(@Nullable EventCallback listener) {
        this.clxListener = listener;
    }
}
