/*
 * Keeps one crash listener and, for each analytics event heard, builds JSON of the name and every
 * param and hands it to that listener as a breadcrumb; without a listener the event is dropped.
 */
package events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import registry.CrashListener;
import registry.ListenerRegistry;

/**
 * Turns the analytics events it hears into breadcrumbs for the registered crash listener:
 * "$A$:" and the event as JSON ({"name": ..., "parameters": {...}}).
 */
public class PendingListenerRegistry implements ListenerRegistry, EventCallback {
    private volatile CrashListener listener;

    @Override
    public void register(@Nullable CrashListener listener) {
        // A later call replaces the earlier listener; null stops the breadcrumbs.
        this.listener = listener;
    }

    @Override
    public void onEvent(@NonNull String name, @NonNull Bundle params) {
        // Read once, so a register on another thread can't change the listener between the null
        // check and the call.
        CrashListener current = listener;
        if (current == null) {
            return;
        }
        try {
            JSONObject parameters = new JSONObject();
            for (String key : params.keySet()) {
                parameters.put(key, params.get(key));
            }
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("parameters", parameters);
            current.onBreadcrumb("$A$:" + event);
        } catch (JSONException e) {
            crash.nativebridge.Logger2.getLogger().warn("Unable to serialize Firebase Analytics event to breadcrumb.");
        }
    }
}
