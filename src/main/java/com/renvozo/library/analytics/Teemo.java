/*
 * Keeps the analytics state for the process in static fields: a context created by Config.start(),
 * a session counter driven by activity callbacks, and one background thread that stores each event
 * and runs the session-end upload. Events reach trackEvent from direct calls, from local
 * broadcasts and from the start and end of each session, and each is written to the event store.
 * uploadEvents drains the store in batches, oldest first, and deletes a batch only after a 2xx
 * answer, so a failed upload leaves the events for a later one. Nothing is tracked or uploaded
 * until start() has run.
 */
package com.renvozo.library.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.lifecycle.ActivityAsyncDispatcher;
import com.renvozo.library.analytics.sdk.entry.EventInfo;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;
import com.renvozo.library.analytics.sdk.network.NetworkClient;
import com.renvozo.library.analytics.sdk.network.NetworkFactory;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The analytics SDK's entry: set up once by the application, it keeps sessions (the app in the
 * foreground), stores each tracked event in the analytics provider and uploads the stored events
 * in batches to {@link #EVENTS_URL} when a session ends, deleting them once the server took them.
 */
public final class Teemo {
    private static final String TAG = "Teemo";
    /** Where stored events are posted, as a JSON object {"global": {...}, "events": [...]}. */
    public static final String EVENTS_URL = "https://analytics.example/api/events";
    /**
     * Rows read per upload round; 250 stored events go out as posts of 100, 100 and 50, then an
     * empty read ends the loop with 250 returned.
     */
    static final int UPLOAD_BATCH = 100;
    /**
     * Sent as an event's type; broadcasts that carry no type count as ACTION.
     */
    public static final int EVENT_TYPE_AUTO = 0;
    public static final int EVENT_TYPE_ACTION = 1;
    /** The local broadcast through which other modules post events (analytics2.AnalyticsReporter). */
    public static final String ACTION_EVENT_POST = "com.renvozo.library.analytics.ACTION_EVENT_POST";

    /**
     * A single thread runs jobs in the order they were submitted, so an event stored just before
     * the session-end upload is queued is part of that upload.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written once by start() and read from callbacks; volatile makes the finished Config visible
     * to them.
     */
    private static volatile Config config;
    /**
     * Both fields are guarded by the Teemo.class lock in the activity callbacks.
     */
    private static String sessionId;
    private static int startedActivities;

    private Teemo() {
    }

    /** Settings of the SDK; {@link #start()} applies them. */
    public static final class Config {
        private final Application application;
        private boolean defaultNetworkSwitcher;
        private boolean inDebug;
        private LogLevel logConsoleLevel = LogLevel.OFF;
        private LogLevel logFileLevel = LogLevel.OFF;
        private SessionListener sessionListener;
        private GidChangedListener gidChangedListener;
        private int activityPageRecordTag;

        Config(Application application) {
            this.application = application;
        }

        public Config setDefaultNetworkSwitcher(boolean on) {
            defaultNetworkSwitcher = on;
            return this;
        }

        public Config setInDebug(boolean inDebug) {
            this.inDebug = inDebug;
            return this;
        }

        public Config setLogConsoleLevel(LogLevel level) {
            logConsoleLevel = level;
            return this;
        }

        public Config setLogFileLevel(LogLevel level) {
            logFileLevel = level;
            return this;
        }

        public Config setSessionListener(SessionListener listener) {
            sessionListener = listener;
            return this;
        }

        public Config setGidChangedListener(GidChangedListener listener) {
            gidChangedListener = listener;
            return this;
        }

        public Config setActivityPageRecordTag(int tag) {
            activityPageRecordTag = tag;
            return this;
        }

        public void start() {
            TeemoLog.setConsoleLevel(logConsoleLevel);
            TeemoContext context = TeemoContext.create(application);
            context.setTestEnvironment(inDebug);
            // This only ever turns the switch on; uploadEvents sends nothing while NETWORK is off.
            if (defaultNetworkSwitcher) {
                context.setSwitch(Switcher.NETWORK, true);
            }
            // Must come before the callbacks are registered, because they read
            // config.sessionListener and would throw on a null config.
            config = this;
            application.registerActivityLifecycleCallbacks(new SessionCallbacks());
            ActivityAsyncDispatcher.register(application);
            // A local broadcast reaches only receivers in this process.
            LocalBroadcastManager.getInstance(application).registerReceiver(new EventPostReceiver(),
                    new IntentFilter(ACTION_EVENT_POST));
        }
    }

    /**
     * Events that other modules post by local broadcast (ACTION_EVENT_POST, with the event's
     * source, type, id and a HashMap of params): each is tracked like a direct call.
     */
    private static final class EventPostReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any Map is accepted; keys and values go through String.valueOf, so a null value
            // becomes the text "null". A missing or non-Map extra leaves the event without params.
            Object extra = intent.getSerializableExtra("KEY_LOG_EVENT_PARAMS");
            List<EventParam.Param> params = new ArrayList<>();
            if (extra instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) extra).entrySet()) {
                    params.add(new EventParam.Param(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
                }
            }
            // A missing type counts as ACTION and a missing source as 0; a missing id is null,
            // which trackEvent drops.
            trackEvent(intent.getIntExtra("KEY_LOG_EVENT_TYPE", EVENT_TYPE_ACTION), intent.getIntExtra("KEY_LOG_EVENT_SOURCE", 0),
                    intent.getStringExtra("KEY_LOG_EVENT_ID"), params.toArray(new EventParam.Param[0]));
        }
    }

    /**
     * Nothing runs until start() is called on the returned Config.
     */
    public static Config setup(@NonNull Application application) {
        return new Config(application);
    }

    /** Stores one event; params are the event's key/value pairs. Ignored before start(). */
    public static void trackEvent(int eventType, int eventSource, String eventId, EventParam.Param... params) {
        final TeemoContext context = TeemoContext.instance();
        // Before start() the context is null, so the event is dropped rather than queued.
        if (context == null || eventId == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            if (params != null) {
                for (EventParam.Param param : params) {
                    if (param == null || param.key == null) {
                        continue;
                    }
                    // A String[] value becomes a JSON array, e.g. {"a","b"} becomes ["a","b"]; any
                    // other value is put as it is, and a null value leaves the key out, since
                    // JSONObject.put removes it.
                    json.put(param.key, param.value instanceof String[]
                            ? new JSONArray(java.util.Arrays.asList((String[]) param.value)) : param.value);
                }
            }
        } catch (JSONException e) {
            TeemoLog.e(TAG, e.toString());
        }
        // The time is taken here on the caller's thread, so it marks when the event was tracked,
        // not when the worker stored it.
        final EventInfo info = new EventInfo(eventId, eventType, eventSource, System.currentTimeMillis(), 0,
                json.toString(), null);
        worker.execute(() -> {
            long id = EventStoreManager.insert(context.getContext(), info);
            TeemoLog.d(TAG, "stored %s as %d", eventId, id);
            // In immediate debug mode each stored event is uploaded at once, on the worker thread.
            if (context.isImmediateDebugMode()) {
                uploadEvents();
            }
        });
    }

    /**
     * Posts the stored events, oldest first, in batches; each batch is deleted once the server
     * answered 2xx. Returns how many were uploaded. Runs on the caller's thread.
     */
    public static int uploadEvents() {
        TeemoContext context = TeemoContext.instance();
        // Returns 0 without touching the store before start() or while the NETWORK switch is off.
        if (context == null || !context.isSwitchOn(Switcher.NETWORK)) {
            return 0;
        }
        Context app = context.getContext();
        NetworkClient client = NetworkFactory.createClient(context);
        int uploaded = 0;
        while (true) {
            JSONArray events = new JSONArray();
            // Rows come in ascending _id order, so after the read loop this holds the batch's
            // largest id.
            long lastId = -1;
            // The sort order also carries the LIMIT clause, which caps each read at UPLOAD_BATCH
            // rows.
            Cursor cursor = EventStoreManager.query(app, null, null, null, "_id ASC LIMIT " + UPLOAD_BATCH);
            if (cursor == null) {
                return uploaded;
            }
            try {
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject();
                    event.put("event_id", cursor.getString(cursor.getColumnIndexOrThrow("event_id")));
                    event.put("event_type", cursor.getInt(cursor.getColumnIndexOrThrow("event_type")));
                    event.put("event_source", cursor.getInt(cursor.getColumnIndexOrThrow("event_source")));
                    event.put("time", cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                    String params = cursor.getString(cursor.getColumnIndexOrThrow("params"));
                    // A row without params is sent with an empty object.
                    event.put("params", new JSONObject(params == null ? "{}" : params));
                    events.put(event);
                    lastId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                }
            } catch (JSONException | IllegalArgumentException e) {
                TeemoLog.e(TAG, e.toString());
                return uploaded;
            } finally {
                cursor.close();
            }
            // The normal exit: the store has been drained.
            if (events.length() == 0) {
                return uploaded;
            }
            JSONObject body = new JSONObject();
            try {
                // Until the gid exists it is sent as JSON null.
                body.put("gid", context.getGid() == null ? JSONObject.NULL : context.getGid());
                body.put("events", events);
            } catch (JSONException e) {
                return uploaded;
            }
            NetworkClient.HttpResponse response = client.post(EVENTS_URL, body.toString().getBytes(StandardCharsets.UTF_8));
            // Any status outside 200–299 stops here without deleting, so the batch is sent again
            // in a later upload.
            if (response.httpCode < 200 || response.httpCode >= 300) {
                TeemoLog.w(TAG, "upload failed: http %d error %d", response.httpCode, response.errorCode);
                return uploaded;
            }
            // Deletes by id range rather than row by row; the batch was read oldest first, so
            // every posted row has an id up to lastId.
            EventStoreManager.delete(app, "_id<=?", new String[]{String.valueOf(lastId)});
            uploaded += events.length();
        }
    }

    /** The device's analytics id, or null before start() or while the user has not allowed it. */
    public static String getGid() {
        TeemoContext context = TeemoContext.instance();
        return context == null ? null : context.getGid();
    }

    public static void setPrivacyControl(PrivacyControl control, boolean on) {
        TeemoContext context = TeemoContext.instance();
        if (context != null) {
            context.setPrivacyControl(control, on);
        }
    }

    /**
     * Applies the same setting to each PrivacyControl value in turn.
     */
    public static void setAllPrivacyControlls(boolean on) {
        for (PrivacyControl control : PrivacyControl.values()) {
            setPrivacyControl(control, on);
        }
    }

    /**
     * Only turns switches on; before start() the call does nothing.
     */
    public static void switchOn(Switcher... switchers) {
        TeemoContext context = TeemoContext.instance();
        if (context != null) {
            for (Switcher switcher : switchers) {
                context.setSwitch(switcher, true);
            }
        }
    }

    /** Called once the user granted the app's permissions: the gid can now be made and told. */
    public static void onAppGrantedPermissions() {
        // Config is read once into a local so that the null check and the call use the same
        // object. Nobody is told while the gid is null.
        Config current = config;
        String gid = getGid();
        if (current != null && current.gidChangedListener != null && gid != null) {
            current.gidChangedListener.onGidChanged(gid, 1);
        }
    }

    /** A session lasts while any activity of the app is started. */
    private static final class SessionCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Lifecycle callbacks run on the main thread. The count goes up on every start, and only
         * the step from 0 to 1 opens a session. E.g. when activity A opens B, B starts (1 to 2)
         * before A stops (2 to 1), so the session goes on; it ends when the last started activity
         * stops.
         */
        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            String started = null;
            synchronized (Teemo.class) {
                if (startedActivities++ == 0) {
                    sessionId = UUID.randomUUID().toString();
                    started = sessionId;
                }
            }
            if (started != null) {
                final String id = started;
                final Context app = activity.getApplicationContext();
                // The new session id is written on the worker ahead of the app_start event, which
                // is queued right after it.
                worker.execute(() -> EventStoreManager.insert(app, id));
                trackEvent(EVENT_TYPE_AUTO, 0, "app_start");
                if (config.sessionListener != null) {
                    config.sessionListener.onSessionStarted(id);
                }
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            String ended = null;
            synchronized (Teemo.class) {
                // The > 0 check keeps the count from going negative when an activity that started
                // before start() registered these callbacks stops.
                if (startedActivities > 0 && --startedActivities == 0) {
                    ended = sessionId;
                }
            }
            if (ended != null) {
                trackEvent(EVENT_TYPE_AUTO, 0, "app_end");
                // Queued after app_end's insert on the same thread, so app_end is part of this
                // upload.
                worker.execute(Teemo::uploadEvents);
                if (config.sessionListener != null) {
                    config.sessionListener.onSessionEnded(ended);
                }
            }
        }

        /**
         * Left empty; sessions depend only on starts and stops.
         */
        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
