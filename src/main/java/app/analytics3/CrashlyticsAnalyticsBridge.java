/*
 * Bridges crash listeners and event logging to an analytics hub that becomes available later
 * through a deferred provider. Until the hub arrives, callers use the registry and forwarder given
 * at construction, and listeners added meanwhile are buffered. Once a listener is registered on
 * the hub, the buffered listeners are replayed into a new registry, and both volatile fields are
 * swapped under the object lock. The getters return method references that read those fields on
 * every call, so references taken early follow the swap.
 */
package app.analytics3;

import registry.CrashListener;
import registry.DefaultListenerRegistry;
import registry.ListenerRegistry;

import android.os.Bundle;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import deferred.DeferredProvider;
import deferred.DeferredValue;

import analytics.AnalyticsHub;

import events.AnalyticsEventAdapter;
import events.DelayedEventForwarder;
import events.DefaultEventForwarder;
import events.EventForwarder;
import events.PendingListenerRegistry;

import crash.nativebridge.Logger2;

public class CrashlyticsAnalyticsBridge {

    private final DeferredProvider<AnalyticsHub> analyticsProvider;
    private volatile ListenerRegistry connector;
    @GuardedBy("this")
    private final List<CrashListener> pendingListeners;
    private volatile EventForwarder eventLogger;

    public CrashlyticsAnalyticsBridge(DeferredProvider<AnalyticsHub> provider) {
        this(provider, new DefaultListenerRegistry(), new DefaultEventForwarder());
    }

    private void subscribeAnalyticsAvailable() {
        // Subscribing from the constructor means the swap in onAnalyticsAvailable can happen at
        // any point after construction.
        analyticsProvider.addListener(deferredValue -> onAnalyticsAvailable(deferredValue));
    }

    private void forwardEvent(String name, Bundle params) {
        eventLogger.logEvent(name, params);
    }

    /**
     * This runs under the same lock as the swap in onAnalyticsAvailable, so a listener added
     * concurrently is either buffered before the replay or registered with the new registry.
     * Listeners are buffered only while the connector is a DefaultListenerRegistry. A different
     * connector passed to the constructor receives listeners directly, and none are kept for
     * replay.
     */
    private void addPendingListener(CrashListener listener) {
        synchronized (this) {
            if (this.connector instanceof DefaultListenerRegistry) {
                this.pendingListeners.add(listener);
            }
            this.connector.register(listener);
        }
    }

    private void onAnalyticsAvailable(DeferredValue<AnalyticsHub> deferredValue) {
        Logger2.getLogger().debug("AnalyticsConnector now available.");
        AnalyticsHub analytics = deferredValue.get();
        AnalyticsEventAdapter adapter = new AnalyticsEventAdapter(analytics);
        AnalyticsListener listener = new AnalyticsListener();

        // A null result means neither origin could be registered. In that case the constructor
        // defaults stay in place and only a warning is logged.
        if (registerCrashlyticsListener(analytics, listener) != null) {
            Logger2.getLogger().debug("Registered Firebase Analytics listener.");
            PendingListenerRegistry registry = new PendingListenerRegistry();
            // After the swap, events sent through getEventLogger pass through this forwarder,
            // which wraps the adapter with a 500 ms delay.
            DelayedEventForwarder delayedForwarder = new DelayedEventForwarder(adapter, 500, TimeUnit.MILLISECONDS);
            synchronized (this) {
                Iterator<CrashListener> iterator = this.pendingListeners.iterator();
                while (iterator.hasNext()) {
                    registry.register(iterator.next());
                }
                listener.setFallbackListener(registry);
                listener.setClxListener(delayedForwarder);
                this.connector = registry;
                this.eventLogger = delayedForwarder;
            }
            return;
        }
        Logger2.getLogger().warn("Could not register Firebase Analytics listener; a listener is already registered.");
    }

    private static AnalyticsHub.ConnectorListener registerCrashlyticsListener(@NonNull AnalyticsHub analytics, @NonNull AnalyticsListener listener) {
        // Tries the "clx" origin first and falls back to "crash", logging a warning when only the
        // fallback succeeds. Returns null if both fail.
        AnalyticsHub.ConnectorListener connectorListener = analytics.registerListener("clx", listener);
        if (connectorListener == null) {
            Logger2.getLogger().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            connectorListener = analytics.registerListener("crash", listener);
            if (connectorListener != null) {
                Logger2.getLogger().warn("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
            }
        }
        return connectorListener;
    }

    public EventForwarder getEventLogger() {
        return this::forwardEvent;
    }

    public ListenerRegistry getConnectorListener() {
        return this::addPendingListener;
    }

    public CrashlyticsAnalyticsBridge(DeferredProvider<AnalyticsHub> provider, @NonNull ListenerRegistry connector, @NonNull EventForwarder eventLogger) {
        this.analyticsProvider = provider;
        this.connector = connector;
        this.pendingListeners = new ArrayList<>();
        this.eventLogger = eventLogger;
        subscribeAnalyticsAvailable();
    }

}
