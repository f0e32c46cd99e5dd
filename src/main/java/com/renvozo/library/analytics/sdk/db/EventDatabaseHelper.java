package com.renvozo.library.analytics.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The analytics database: events, sessions, and three key/value tables (global event params, app
 * global params, geo location).
 */
public class EventDatabaseHelper extends SQLiteOpenHelper {
    static final String[] KEY_VALUE_TABLES = {"eventsparams", "appglobalparams", "geolocationinfo"};
    private static EventDatabaseHelper instance;

    /** The provider keeps its own helper, so that a caller closing the shared one does not close its connection. */
    EventDatabaseHelper(Context context) {
        super(context, "teemo_events.db", null, 1);
    }

    public static synchronized EventDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT, "
                + "event_type INTEGER, event_source INTEGER, time INTEGER, duration INTEGER, params TEXT, "
                + "device_info TEXT, event_priority INTEGER, event_persistent INTEGER, switch_state TEXT, "
                + "permission_state TEXT, bssid TEXT, event_log_id INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sessions (session_id INTEGER PRIMARY KEY AUTOINCREMENT, session_value TEXT)");
        for (String table : KEY_VALUE_TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key TEXT PRIMARY KEY, value TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
