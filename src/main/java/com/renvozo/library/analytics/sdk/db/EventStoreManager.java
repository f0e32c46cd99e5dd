/*
 * Stores analytics events, sessions, global parameters and location data by sending inserts,
 * updates, deletes and queries to one content provider, whose authority is the package name plus
 * ".analytics.EventDbProvider". The path segment of each URI picks the table. Event rows are built
 * from an EventInfo, plus the switch, permission and BSSID strings held in static fields, so these
 * setters must run before an insert for their values to be recorded. Failures are caught and
 * logged, and callers get -1 or 0 back. Counting events is the only step that skips the provider
 * and reads the database helper directly.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.entry.EventInfo;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;

/**
 * 事件插入数据库的管理类.
 */
public final class EventStoreManager {
    /**
     * Switch and permission states default to null, in which case their columns are left out of
     * event rows. The BSSID defaults to "no_wifi", so it is always written.
     */
    private static final String TAG = "EventStoreManager";
    private static String gPermissions;
    private static String gSwitchStates;
    private static String gBSSID = "no_wifi";

    /**
     * 设置此次启动的开关状态和授权状态
     */
    public static void setSwitchAndPermissions(String switches, String permissions) {
        // Both values stay in effect for every event built afterwards, until this method is called
        // again.
        gSwitchStates = switches;
        gPermissions = permissions;
    }

    /**
     * 设置当前wifi状态的
     */
    public static void setBssid(String bssid) {
        // A null or empty BSSID falls back to "no_wifi", so the column never holds an empty value.
        if (TextUtils.isEmpty(bssid)) {
            gBSSID = "no_wifi";
        } else {
            gBSSID = bssid;
        }

    }

    /**
     * 生成 Event 的日志编号.
     *
     * @return 编号.
     */
    public static long generateEventLogId() {
        // Nanoseconds since boot, with deep sleep counted. The value rises within one boot but
        // starts again after a reboot, so it orders events only within a single boot.
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * 根据 EventInfo 构造对应的 ContentValues.
     *
     * @param eventInfo 需要插入事件库的 EventInfo.
     * @return 构造好的 ContentValues.
     */
    private static ContentValues buildEventContentValue(EventInfo eventInfo) {
        // 构造 ContentValues
        ContentValues contentValues = new ContentValues();
        // The String overload of putContent skips null or empty values, so those columns are
        // missing from the row rather than stored as empty.
        putContent(contentValues, "event_id", eventInfo.getEventId());
        putContent(contentValues, "event_type", eventInfo.getEventType());
        putContent(contentValues, "event_source", eventInfo.getEventSource());
        putContent(contentValues, "time", eventInfo.getTime());
        putContent(contentValues, "duration", eventInfo.getDuration());
        putContent(contentValues, "params", eventInfo.getParams());
        putContent(contentValues, "device_info", eventInfo.getDeviceInfo());
        // Only "app_start" and "app_end" get priority 1. Every other event id gets 0.
        putContent(contentValues, "event_priority",
                eventInfo.getEventId().equals("app_start") || eventInfo.getEventId().equals("app_end") ? 1 : 0);
        // The same two events are marked persistent, and deleteOutdated only ever removes rows
        // whose persistent flag is 0.
        putContent(contentValues, "event_persistent",
                eventInfo.getEventId().equals("app_start") || eventInfo.getEventId().equals("app_end") ? 1 : 0);
        if (gSwitchStates != null) {
            putContent(contentValues, "switch_state", gSwitchStates);
        }
        if (gPermissions != null) {
            putContent(contentValues, "permission_state", gPermissions);
        }
        if (gBSSID != null && gBSSID.length() > 0) {
            putContent(contentValues, "bssid", gBSSID);
        }

        return contentValues;
    }

    private static void putContent(ContentValues contentValues, String name, String value) {
        // This is what lets update send a partial EventInfo: empty fields are not written over
        // existing columns.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        contentValues.put(name, value);
    }

    private static void putContent(ContentValues contentValues, String name, long value) {
        contentValues.put(name, value);
    }

    private static void putContent(ContentValues contentValues, String name, int value) {
        contentValues.put(name, value);
    }

    public static void addTeemoGlobalParams(@NonNull Context context, String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        ContentValues contentValues = new ContentValues(1);
        // A null value is stored as an empty string. An empty key was already rejected above, so
        // nothing is sent for it.
        contentValues.put(key, value == null ? "" : value);
        ContentResolver contentResolver = context.getContentResolver();
        try {
            contentResolver.update(getTeemoGlobalParamsUri(context), contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入一条事件数据.
     *
     * @param context   Context.
     * @param eventInfo 需要插入事件库的 EventInfo.
     * @return 返回该插入 Event 在数据库中的 _ID，插入失败时返回 -1.
     */
    public static long insert(@NonNull Context context, EventInfo eventInfo) {
        ContentResolver resolver = context.getContentResolver();
        try {
            ContentValues contentValues = buildEventContentValue(eventInfo);
            // A fresh log id is added only on insert. Updates keep the row's original id.
            putContent(contentValues, "event_log_id", generateEventLogId());
            Uri eventUri = resolver.insert(getEventContentUri(context), contentValues);
            if (eventUri == null) {
                return -1;
            }

            String eventStringId = eventUri.getPathSegments().get(1);
            if (TextUtils.isEmpty(eventStringId)) {
                return -1;
            }

            return Long.parseLong(eventStringId);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 根据一组查询条件查询对应的 Event 事件库里的事件.
     *
     * @param context       Context.
     * @param projection    返回的数据库字段.
     * @param selection     查询条件.
     * @param selectionArgs 查询条件列表.
     * @param sortOrder     查询结果排列方式.
     * @return 查询结果.
     */
    public static Cursor query(@NonNull Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // The returned Cursor belongs to the caller, who must close it. null means either the
            // query failed or the provider returned none.
            return contentResolver.query(getEventContentUri(context), projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 根据ID更新特定的事件数据.
     *
     * @param context   Context.
     * @param id        需要更新的事件数据ID
     * @param eventInfo 更新为的EventInfo.
     * @return 更新个数
     */
    public static int update(@NonNull Context context, long id, EventInfo eventInfo) {
        // The row id is passed as a bound argument and matched against _id.
        return update(context, eventInfo, "_id" + "=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 根据条件更新事件数据.
     *
     * @param context       Context.
     * @param where         更新的条件
     * @param whereArgs     更新条件的参数
     * @param eventInfo     更新为的EventInfo.
     * @return 更新的个数
     */
    public static int update(@NonNull Context context, EventInfo eventInfo, String where, String[] whereArgs) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = buildEventContentValue(eventInfo);
        if (contentValues.size() == 0) {
            TeemoLog.e(TAG, "In update method，The contentValues size is zero");
            return 0;
        }
        try {
            // The where clause and its arguments go to the provider as they are.
            return resolver.update(getEventContentUri(context), contentValues, where, whereArgs);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 根据Id删除事件数据
     *
     * @param context Context.
     * @param id      需要删除的数据id
     * @return 删除的个数
     */
    public static int delete(@NonNull Context context, long id) {
        // A negative id, such as the -1 from a failed insert, returns 0 without calling the
        // provider.
        if (id < 0) {
            return 0;
        }
        return delete(context, "_id" + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * 根据一组条件删除数据
     *
     * @param context       Context.
     * @param where         删除的条件
     * @param whereArgs     删除条件参数
     * @return 删除的个数
     */
    public static int delete(@NonNull Context context, String where, String[] whereArgs) {
        ContentResolver resolver = context.getContentResolver();
        try {
            return resolver.delete(getEventContentUri(context), where, whereArgs);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 清理一定量的过期数据
     * @param context Context
     * @return 清理的数据量
     */
    public static int deleteOutdated(@NonNull Context context) {
        final TeemoContext instance = TeemoContext.instance();
        // The test environment keeps at most about 30 rows before pruning. Otherwise the threshold
        // is 1000 rows, and it also falls back to 1000 when there is no TeemoContext.
        int limit = instance != null && instance.isTestEnvironment()? 30:1000;

        // 只有库里的数据量超过 limit 时才清理
        String where = limit + " < (   SELECT COUNT(_id) FROM "
                + "events"
                + ") AND _id IN (SELECT _id FROM " + "events"
                + " WHERE "
                + "event_persistent" + "=" + 0
                + " ORDER BY _id DESC "
                + " LIMIT -1 OFFSET ((SELECT COUNT(_id) FROM "
                + "events"
                + ") * 4 / 5))"
                ;

        TeemoLog.d(TAG, where);
        // The where clause is built entirely from constants and the integer limit, so no arguments
        // are needed.
        return delete(context, where, null);
    }


    /**
     * 增加一条session数据.
     *
     * @param context      Context.
     * @param sessionValue json字符串
     * @return 新增的 ID, -1 增加失败
     */
    public static long insert(@NonNull Context context, String sessionValue) {
        ContentResolver resolver = context.getContentResolver();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("session_value", sessionValue);
            Uri sessionUri = resolver.insert(getSessionContentUri(context), contentValues);
            if (sessionUri == null) {
                return -1;
            }

            // The id is read from the second path segment, the same way as in the event insert.
            String sessionStringId = sessionUri.getPathSegments().get(1);
            if (TextUtils.isEmpty(sessionStringId)) {
                return -1;
            }

            return Long.parseLong(sessionStringId);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 更新 session
     *
     * @param context      Context.
     * @param id           sessionid
     * @param sessionValue json字符串
     * @return 更新的个数，更新失败返回 0
     */
    public static int update(@NonNull Context context, long id, String sessionValue) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("session_value", sessionValue);
        try {
            // Sessions are matched on session_id, not _id.
            return resolver.update(getSessionContentUri(context), contentValues,
                    "session_id" + "=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return 0;
        }
    }

    //事件库

    /**
     * 根据context获取event的uri
     *
     * @param context Context.
     * @return event uri
     */
    private static Uri getEventContentUri(@NonNull Context context) {
        // All URIs share this authority. Only the last path segment changes, to pick events,
        // eventsparams, sessions, appglobalparams or geolocationinfo.
        final String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/events");
    }


    private static Uri getTeemoGlobalParamsUri(@NonNull Context context) {
        final String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/eventsparams");
    }

    /**
     * 根据context获取session的uri
     *
     * @param context Context.
     * @return session uri
     */
    private static Uri getSessionContentUri(@NonNull Context context) {
        final String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/sessions");
    }


    public static void deleteAppGlobalParams(@NonNull Context context, String[] removeKeys) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // The keys to remove are passed as selectionArgs with no where clause, so the provider
            // alone decides how they are applied.
            contentResolver.delete(getAppGlobalParamsUri(context), null, removeKeys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateAppGlobalParams(@NonNull Context context, ContentValues contentValues) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // The update has no where clause. The provider decides how the given keys and values
            // are merged.
            contentResolver.update(getAppGlobalParamsUri(context), contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Uri getAppGlobalParamsUri(@NonNull Context context) {
        final String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/appglobalparams");
    }

    private static Uri getGeoLocationInfoUri(@NonNull Context context) {
        final String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/geolocationinfo");
    }

    public static long getEventsCount(@NonNull Context context) {
        // With a null selection, every row in the events table is counted.
        return getEventsCount(context, null, null);
    }

    public static long getEventsCount(@NonNull Context context, String selection, String[] selectionArgs) {
        EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(context);
        // Reads the database straight through the helper instead of the content provider. The
        // helper's database is shared with the provider, so it stays open for its other users.
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        // This counts rows in the "events" table with SELECT COUNT. Unlike the provider calls
        // above, an exception here is not caught.
        return DatabaseUtils.queryNumEntries(sqLiteDatabase, "events", selection, selectionArgs);
    }

    public static void setGeoLocationInfo(@NonNull Context context, GeoLocationInfo info) {
        // A null info is ignored and no provider call is made.
        if (info == null) {
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        try {
            ContentValues contentValues = new ContentValues();
            // GeoLocationInfo fills in its own columns. The update is sent with no where clause,
            // as with the other global tables.
            info.toContentValues(contentValues);
            contentResolver.update(getGeoLocationInfoUri(context), contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
