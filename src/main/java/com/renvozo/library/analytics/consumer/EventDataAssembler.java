/*
 * Turns stored analytics events into one binary upload batch, and deletes the previous batch's
 * rows from the store when the next batch is requested. buildOnceData queries the event store by
 * priority and then id. assembleData copies each row into a reused Model, buildDataWithEncoder
 * encodes that event as a fixed sequence of fields, and writeToCacheBuffer appends it with a
 * 2-byte length prefix. The batch is one count byte followed by those length-prefixed records. Row
 * ids of the batch are kept in mPushIdList, and clearThisOnce, which also runs at the start of
 * every build, deletes them. Several identifying fields are written only when their privacy
 * control is on, and as absent otherwise.
 */
package com.renvozo.library.analytics.consumer;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.contract.Gid;
import com.renvozo.library.analytics.sdk.crypto.lightavro.BinaryEncoder;
import com.renvozo.library.analytics.sdk.crypto.lightavro.Encoder;
import com.renvozo.library.analytics.sdk.crypto.lightavro.EncoderFactory;
import com.renvozo.library.analytics.sdk.db.EventDeviceInfoHelper;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;
import com.renvozo.library.analytics.sdk.utils.AppUtil;
import com.renvozo.library.analytics.sdk.utils.DeviceUtil;
import com.renvozo.library.analytics.sdk.utils.IoUtil;
import com.renvozo.library.analytics.sdk.utils.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventDataAssembler implements DataAssembler {

    private static final String TAG = "EventDataAssembler";

    /**
     * Both constants are written into every event, as field 9 and field 16, independent of the
     * stored device info.
     */
    private static final String OS_TYPE = "Android";
    private static final String SDK_TYPE = "Android";

    /**
     * The key, signature, package and resolution are read once in the constructor and written into
     * every encoded event. The resolution is therefore the device's value when the assembler was
     * built, not a per-event stored value.
     */
    private final String mAppKey;
    private final String mAppSign;
    private final String mPackageName;
    private final String mResolution;

    private final long mTime;
    private final TeemoContext mTeemoContext;

    /**
     * Ids, as strings, of the rows taken into the most recent batch. The list is null until the
     * first build, and clearThisOnce deletes these rows and then empties it.
     */
    private ArrayList<String> mPushIdList;

    /**
     * Counts calls to buildOnceData, including calls that end up returning null. It is never reset
     * in the shown code.
     */
    private int mCurrentBuildCount = 0;

    /**
     * The count is incremented before the comparison, so calls 1 through 16 build a batch and call
     * 17 (count 17 > 16) and later calls return null.
     */
    private static final int MAX_BUILD_COUNT = 16;

    /**
     * Resolving the signature, package name and resolution here means each batch reuses these
     * values instead of querying the platform per event.
     */
    EventDataAssembler(long time, TeemoContext context) {
        mTeemoContext = context;
        mTime = time;

        mAppKey = mTeemoContext.getAppKey();

        Context appContext = context.getContext();
        mAppSign = AppUtil.getSignatureMd5(appContext);
        mPackageName = appContext.getPackageName();
        mResolution = DeviceUtil.HardwareUtil.getResolution(appContext);
        TeemoLog.d(TAG, "DataAssembler with AppKey[%s] AppSign[%s] Package[%s] Resolution[%s] OSType[%s] SDKType[%s]",
                mAppKey, mAppSign, mPackageName, mResolution, OS_TYPE, SDK_TYPE);
    }

    @Override
    public byte[] buildOnceData() {
        // Runs before the limit check, so the rows of the previous batch are deleted even on a
        // call that then returns null for exceeding MAX_BUILD_COUNT. Calling buildOnceData
        // therefore acknowledges the last batch as delivered.
        clearThisOnce();

        if (++mCurrentBuildCount > MAX_BUILD_COUNT) {
            TeemoLog.w(TAG, "BuildOnceData count is maximum number of MAX_BUILD_COUNT.");
            return null;
        }

        // A fresh list is created before the query, so a null cursor leaves an empty list and the
        // next clearThisOnce deletes nothing.
        mPushIdList = new ArrayList<>();

        // Sorting by priority descending and then id ascending means that, when more rows exist
        // than fit in one batch, the higher-priority and older events are taken first.
        Cursor cursor = EventStoreManager.query(mTeemoContext.getContext(), null, null, null, "event_priority DESC,_id ASC");
        if (cursor == null) {
            return null;
        }

        ByteArrayOutputStream itemOutStream = new ByteArrayOutputStream();
        try {
            // The returned byte is the number of records actually written, which can be lower than
            // the number of rows read, because events that fail to encode are skipped.
            byte count = assembleData(cursor, itemOutStream);
            TeemoLog.i(TAG, "Build upload size:" + count);
            if (count == 0) {
                return null;
            } else {
                // One extra byte holds the count in front of the records. For example, two records
                // of 300 and 5 bytes give 302 + 7 = 309 bytes of records and a 310-byte array
                // whose first byte is 2.
                ByteBuffer buffer = ByteBuffer.wrap(new byte[(itemOutStream.size() + 1)]);
                buffer.put(count);
                buffer.put(itemOutStream.toByteArray());
                return buffer.array();
            }
        } catch (Exception e) {
            TeemoLog.e(TAG, "Failed buildOnceData:" + e.getMessage());
            return null;
        } finally {
            // The cursor is closed on every path, including the early returns, because this
            // finally block covers them.
            cursor.close();
            IoUtil.close(itemOutStream);
        }
    }

    /**
     * Reads rows until the cursor is exhausted or 127 records are written, and appends each
     * encoded event to cacheBuffer. The number written is returned as a byte that the caller puts
     * at the front of the batch.
     */
    private byte assembleData(Cursor cursor, ByteArrayOutputStream cacheBuffer) {
        // Clearing here means the list holds exactly the ids of the rows read in this pass.
        mPushIdList.clear();
        byte build_count = 0;
        // One Model and one scratch stream are reused for every row. Each field is overwritten per
        // row, and the stream is reset by buildDataWithEncoder.
        Model assembler = new Model();
        ByteArrayOutputStream tmpBufferOutStream = new ByteArrayOutputStream();

        // The cap keeps the count within a signed byte. Rows beyond the 127th stay in the store
        // for a later batch, since their ids are never added to mPushIdList.
        while (cursor.moveToNext() && build_count < Byte.MAX_VALUE) {
            // Columns are read by fixed position. Positions 8, 9, 15 and 16 are not read here, so
            // a change to the table's column order must be mirrored in these indices.
            long id = cursor.getLong(0);
            String eventId = cursor.getString(1);
            int eventType = cursor.getInt(2);
            int eventSource = cursor.getInt(3);
            long time = cursor.getLong(4);
            long duration = cursor.getLong(5);
            String params = cursor.getString(6);
            String deviceInfo = cursor.getString(7);
            long logId = cursor.getLong(10);
            String switchStates = cursor.getString(11);
            String permissions = cursor.getString(12);
            String bssid = cursor.getString(13);
            String geoLocationInfo = cursor.getString(14);
            String session = cursor.getString(17);

            // The id is recorded before encoding, so a row whose encoding is skipped below is
            // still among the rows that clearThisOnce deletes.
            mPushIdList.add(Long.toString(id));
            assembler.mId = id;
            assembler.mEventId = eventId;
            assembler.mEventType = eventType;
            assembler.mEventSource = eventSource;
            assembler.mTime = time;
            assembler.mDuration = duration;
            assembler.mParams = params;
            assembler.mDeviceInfo = deviceInfo;
            assembler.mSession = session;
            assembler.mLogType = mTeemoContext.isImmediateDebugMode() || mTeemoContext.isTestEnvironment() ? 2 : 1;
            assembler.mLogId = logId;
            // The row id serves both as mId and as the log order written into field 55.
            assembler.mLogOrder = id;
            assembler.mSwitchStates = switchStates;
            assembler.mPermissions = permissions;
            assembler.mBssid = bssid;
            assembler.mGeoLocationInfo = geoLocationInfo;
            TeemoLog.d(TAG, "Assembler:%s", assembler.toString());

            // Fills tmpBufferOutStream with this event only. After a failure the stream is left
            // empty, which the size check below relies on.
            buildDataWithEncoder(tmpBufferOutStream, assembler);
            // An event that failed to encode or does not fit the 2-byte length prefix is skipped.
            if (tmpBufferOutStream.size() > 0 && tmpBufferOutStream.size() <= Short.MAX_VALUE) {
                writeToCacheBuffer(cacheBuffer, tmpBufferOutStream);
                build_count++;
            }
        }
        // Closing a byte-array stream only finishes this scratch buffer; cacheBuffer belongs to
        // the caller and stays open.
        IoUtil.close(tmpBufferOutStream);
        return build_count;
    }

    // Appends the current item to the whole buffer, prefixed with its length as a short
    private void writeToCacheBuffer(ByteArrayOutputStream wholeBuffer, ByteArrayOutputStream currentBuffer) {
        // ByteBuffer writes the short big-endian. A 300-byte record, for example, becomes the two
        // bytes 0x01 0x2C followed by its 300 bytes. The caller has already limited sizes to
        // Short.MAX_VALUE, so the cast cannot wrap.
        int capacity = currentBuffer.size() + 2;
        byte[] temp = new byte[capacity];
        ByteBuffer byteBuffer = ByteBuffer.wrap(temp);
        short length = (short) currentBuffer.size();
        byteBuffer.putShort(length);
        byteBuffer.put(currentBuffer.toByteArray());
        try {
            // A write failure is printed and not rethrown.
            wholeBuffer.write(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes one event as a positional sequence with no field names. Optional values are written
     * as index 0 for absent, or index 1 followed by the value, so a reader must expect exactly
     * this order. Inserting, removing or reordering a write shifts every later field.
     */
    private void buildDataWithEncoder(ByteArrayOutputStream outputStream, Model assembler) {
        // Reset so this event's bytes do not follow the previous event's bytes in the shared
        // stream.
        outputStream.reset();
        BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(outputStream, null);
        try {
            encoder.writeString(assembler.mEventId);
            encoder.writeInt(assembler.mEventType);
            encoder.writeInt(assembler.mEventSource);
            encoder.writeLong(assembler.mTime);

            String deviceInfo = assembler.mDeviceInfo;
            if (deviceInfo == null) {
                deviceInfo = "";
            }
            // A null device info is replaced by an empty string before parsing, so every lookup
            // below falls back to its default value.
            JsonUtil.JsonIgnoreErrorWrapper deviceInfoObj = JsonUtil.with(deviceInfo);

            //params
            //field 4
            writeParams(encoder, assembler.mEventId, assembler.mEventType, assembler.mParams);

            //session
            //field 5
            writeNullableString(encoder, assembler.mSession);

            //duration
            //field 6
            writeNullableLong(encoder, assembler.mDuration);

            //app_key
            //关键的appKey必须为有效信息，不需要去掉无效数据
            //field 7
            encoder.writeString(mAppKey);

            //app_version
            //field 8
            encoder.writeString(deviceInfoObj.getString("app_version",""));
            //os_type
            //field 9
            encoder.writeString(OS_TYPE);
            //sdk_version
            //field 10
            encoder.writeString(deviceInfoObj.getString("sdk_version",""));
            //device_model
            //field 11
            encoder.writeString(deviceInfoObj.getString("device_model",""));
            //resolution
            //field 12
            encoder.writeString(mResolution);
            //channel
            //field 13
            encoder.writeString(deviceInfoObj.getString("channel",""));
            //carrier
            //field 14
            encoder.writeString(deviceInfoObj.getString("carrier",""));
            //network
            //field 15
            encoder.writeString(deviceInfoObj.getString("network",""));
            //sdk_type
            //field 16
            encoder.writeString(SDK_TYPE);
            //os_version
            //field 17
            encoder.writeString(deviceInfoObj.getString("os_version",""));
            //language
            //field 18
            encoder.writeString(deviceInfoObj.getString("language",""));
            //is_root
            //field 19
            encoder.writeInt(deviceInfoObj.getInt("is_root",2));
            //uid
            //field 20
            writeNullableString(encoder, deviceInfoObj.getString("uid",null));
            // timezone
            // field 21
            writeNullableString(encoder, deviceInfoObj.getString("timezone",null));
            // latitude, longitude
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_GPS)) {
                // With GPS allowed, a missing coordinate defaults to 0.0. writeNullableDouble
                // writes any value at or below zero as absent, negative coordinates included.
                writeNullableDouble(encoder, deviceInfoObj.getDouble("latitude", 0.0));
                writeNullableDouble(encoder, deviceInfoObj.getDouble("longitude", 0.0));
            } else {
                // Two absent doubles keep fields 22 and 23 in position when GPS is not allowed.
                writeNullableDouble(encoder, 0.0);
                writeNullableDouble(encoder, 0.0);
            }
            //sign
            //field 24
            writeNullableString(encoder, mAppSign);
            // package_name
            //field 25
            writeNullableString(encoder, mPackageName);
            // imei
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_IMEI)) {
                //field 26
                writeNullableString(encoder, deviceInfoObj.getString("imei", null));
                //field 27
                writeNullableString(encoder, deviceInfoObj.getString("current_imei", null));
            } else {
                //field 26
                writeNullableString(encoder, null);
                //field 27
                writeNullableString(encoder, null);
            }
            // iccid
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_ICCID)) {
                //field 28
                writeNullableString(encoder, deviceInfoObj.getString("iccid", null));
                //field 29
                writeNullableString(encoder, deviceInfoObj.getString("current_iccid", null));
            } else {
                //field 28
                writeNullableString(encoder, null);
                //field 29
                writeNullableString(encoder, null);
            }
            //mac
            //field 30
            writeNullableString(encoder, null);
            // android_id
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_ANDROID_ID)) {
                // The stored ids are used first. An empty android_id falls back to the first entry
                // from EventDeviceInfoHelper, and an empty current id falls back to the resolved
                // android_id.
                String androidId = deviceInfoObj.getString("android_id", null);
                String currentAndroidId = deviceInfoObj.getString("current_android_id", null);
                if (TextUtils.isEmpty(androidId)) {
                    androidId = EventDeviceInfoHelper.getProcessesAndroidId(mTeemoContext)[0];
                }
                if (TextUtils.isEmpty(currentAndroidId)) {
                    currentAndroidId = androidId;
                }
                //field 31
                writeNullableString(encoder, androidId);
                //field 32
                writeNullableString(encoder, currentAndroidId);
            } else {
                //field 31
                writeNullableString(encoder, null);
                //field 32
                writeNullableString(encoder, null);
            }
            // advertising_id
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_ADVERTISING_ID)) {
                //field 33
                writeNullableString(encoder, deviceInfoObj.getString("advertising_id", null));
                //field 34
                writeNullableString(encoder, deviceInfoObj.getString("current_advertising_id", null));
            } else {
                //field 33
                writeNullableString(encoder, null);
                //field 34
                writeNullableString(encoder, null);
            }
            // pseudo_unique_id
            //field 35
            writeNullableString(encoder, deviceInfoObj.getString("pseudo_unique_id", null));
            // hardware_serial_number
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_HARDWARE_SERIAL_NUMBER)) {
                //field 36
                writeNullableString(encoder, deviceInfoObj.getString("hardware_serial_number", null));
            } else {
                //field 36
                writeNullableString(encoder, null);
            }
            //gid
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_GID)) {
                // When the stored gid is empty, one is fetched from the provider, and its status
                // is put into deviceInfoObj. That put must happen before field 38 below, which
                // reads gid_status from the same object.
                String gid = deviceInfoObj.getString("gid", null);
                if (TextUtils.isEmpty(gid)) {
                    Gid.GidModel gidModel = mTeemoContext.getGidProvider().get(mTeemoContext, false);
                    gid = gidModel.getId();
                    deviceInfoObj.put("gid_status", String.valueOf(gidModel.getStatus()));
                }
                //field 37
                writeNullableString(encoder, gid);
            } else {
                //field 37
                writeNullableString(encoder, null);
            }
            //gid_status
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_GID_STATUS)) {
                //field 38
                writeNullableString(encoder, deviceInfoObj.getString("gid_status", null));
            } else {
                //field 38
                writeNullableString(encoder, null);
            }
            //imsi
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_IMSI)) {
                //field 39
                writeNullableString(encoder, deviceInfoObj.getString("imsi", null));
            } else {
                //field 39
                writeNullableString(encoder, null);
            }
            //ab_codes
            //field 40
            writeNullableArrayInt(encoder, deviceInfoObj.getString("ab_codes", null));
            //cpu_info
            //field 41
            writeNullableStringMap(encoder, deviceInfoObj.getString("cpu_info", null));
            //ram_info
            //field 42
            writeNullableStringMap(encoder, deviceInfoObj.getString("ram_info", null));
            //rom_info
            //field 43
            writeNullableStringMap(encoder, deviceInfoObj.getString("rom_info", null));
            //sd_card_info
            //field 44
            writeNullableStringMap(encoder, deviceInfoObj.getString("sd_card_info", null));
            //battery_info
            //field 45
            writeNullableStringMap(encoder, deviceInfoObj.getString("battery_info", null));
            //camera_info
            //field 46
            writeNullableStringMap(encoder, deviceInfoObj.getString("camera_info", null));
            // brand

            //field 47
            encoder.writeString(deviceInfoObj.getString("brand",""));
            //ab_info
            //field 48
            writeNullableAbInfo(encoder, deviceInfoObj.getString("ab_info", null));
            //log_type
            //field 49
            encoder.writeInt(assembler.mLogType);

            //app_global_params
            //field 50
            writeNullableStringMap(encoder, deviceInfoObj.getString("app_global_params", null));
            //switch states
            //field 51
            writeNullableStringMap(encoder, assembler.mSwitchStates);
            //permissions states
            //field 52
            writeNullableStringMap(encoder, assembler.mPermissions);
            // bssid
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_BSSID)) {
                //field 53
                writeNullableString(encoder, assembler.mBssid);
            } else {
                //field 53
                writeNullableString(encoder, null);
            }
            // log id and log order
            //field 54
            writeNullableString(encoder, String.valueOf(assembler.mLogId));
            //field 55
            writeNullableString(encoder, String.valueOf(assembler.mLogOrder));
            // gps geo location info
            if (mTeemoContext.isPrivacyControllOn(PrivacyControl.C_GPS)) {
                // Field 56 follows the same GPS control as fields 22 and 23, and is written as an
                // absent map when it is off.
                writeNullableStringMap(encoder, assembler.mGeoLocationInfo);
            } else {
                writeNullableStringMap(encoder, null);
            }
            //g_uuid
            //field 57
            writeNullableString(encoder, deviceInfoObj.getString("g_uuid", null));
            // oaid
            writeNullableString(encoder, deviceInfoObj.getString("oaid", null));
            // vaid
            writeNullableString(encoder, deviceInfoObj.getString("vaid", null));
            // aaid
            writeNullableString(encoder, deviceInfoObj.getString("aaid", null));
            // Flushing pushes any bytes still held by the encoder into outputStream before the
            // caller measures its size.
            encoder.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Emptying the stream on failure turns a partly encoded event into size 0, which
            // assembleData skips instead of sending.
            outputStream.reset();
        }
    }

    /**
     * Writes field 48 as an optional record made of a version string and an optional array of
     * code/count pairs. For example,
     * {"version":"v","ab_codes":[{"code":5,"count":2},{"code":"x"}]} gives index 1, "v", index 1
     * and a one-item array holding 5 and 2. The second entry fails getInt, so it is dropped.
     */
    private static void writeNullableAbInfo(Encoder encoder, String jsonStr) {
        JsonUtil.JsonIgnoreErrorWrapper root = !TextUtils.isEmpty(jsonStr) ? JsonUtil.with(jsonStr) : null;
        // An empty or unparsable JSON object yields absent (index 0) rather than a record with an
        // empty version.
        if (root != null && root.get().length() > 0) {
            encoder.writeIndex(1);
            String mVersion = root.getString("version", "");
            encoder.writeString(mVersion);

            List<int[]> mCodeAndCountList = new ArrayList<>();
            try {
                // A missing or non-array "ab_codes" throws here. The list then stays empty, and
                // the inner part is written as absent while the version is still written.
                JSONArray codeAndCounts = root.get().getJSONArray("ab_codes");
                for (int i = 0, size = codeAndCounts.length(); i < size; i++) {
                    try {
                        JSONObject codeAndCount = codeAndCounts.getJSONObject(i);
                        int[] item = new int[2];
                        item[0] = codeAndCount.getInt("code");
                        item[1] = codeAndCount.getInt("count");
                        mCodeAndCountList.add(item);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int mAbCodesSize = mCodeAndCountList.size();
            // Only pairs that parsed fully are counted, so the declared item count always matches
            // the number of items written.
            if (mAbCodesSize > 0) {
                encoder.writeIndex(1);
                encoder.writeArrayStart();
                encoder.setItemCount(mAbCodesSize);
                for (int i = 0; i < mAbCodesSize; i++) {
                    int[] item = mCodeAndCountList.get(i);
                    encoder.startItem();
                    encoder.writeInt(item[0]);
                    encoder.writeInt(item[1]);
                }
                encoder.writeArrayEnd();
            } else {
                encoder.writeIndex(0);
            }
        } else {
            encoder.writeIndex(0);
        }
    }

    /**
     * Writes field 40 as an optional array of ints from a bracketed list in text form. Absent
     * text, or text that leaves only one empty entry, is written as index 0.
     */
    private static void writeNullableArrayInt(Encoder encoder, String jsonStr) {
        int[] array = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            // Brackets and spaces are stripped and an entry that does not parse stays 0, so "[3,
            // x, 7]" becomes {3, 0, 7}. "[]" leaves one empty entry and is written as null.
            String[] strings = jsonStr
                    .replace("[", "")
                    .replace("]", "")
                    .replace(" ", "")
                    .split(",");
            if (strings.length > 0 && !(strings.length == 1 && strings[0].isEmpty())) {
                array = new int[strings.length];
                for (int i = 0; i < strings.length; i++) {
                    try {
                        array[i] = Integer.parseInt(strings[i]);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        if (array == null) {
            encoder.writeIndex(0);
        } else {
            int length = array.length;
            encoder.writeIndex(1);
            encoder.writeArrayStart();
            // The item count is the number of comma-separated entries, including entries that
            // stayed 0 because they did not parse.
            encoder.setItemCount(length);
            for (int item : array) {
                encoder.startItem();
                encoder.writeInt(item);
            }
            encoder.writeArrayEnd();
        }
    }

    /**
     * Zero and negative values both count as absent. A reading of 0.0 therefore cannot be told
     * apart from a missing value.
     */
    private static void writeNullableDouble(Encoder encoder, double value) {
        if (value <= 0) {
            encoder.writeIndex(0);
        } else {
            encoder.writeIndex(1);
            encoder.writeDouble(value);
        }
    }

    /**
     * A duration of 0 (or below) is written as absent, so field 6 carries only positive durations.
     */
    private static void writeNullableLong(Encoder encoder, long value) {
        if (value <= 0) {
            encoder.writeIndex(0);
        } else {
            encoder.writeIndex(1);
            encoder.writeLong(value);
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so an empty string is written as absent instead
     * of as an empty value.
     */
    private static void writeNullableString(Encoder encoder, String str) {
        if (TextUtils.isEmpty(str)) {
            encoder.writeIndex(0);
        } else {
            encoder.writeIndex(1);
            encoder.writeString(str);
        }
    }

    /**
     * Writes an optional string-to-string map from a JSON object's text. A missing, unparsable or
     * empty object is written as index 0. Keys follow the iteration order of the JSON object's
     * keys().
     */
    private static void writeNullableStringMap(Encoder encoder, String jsonStr) {
        JsonUtil.JsonIgnoreErrorWrapper map = !TextUtils.isEmpty(jsonStr) ? JsonUtil.with(jsonStr) : null;
        if (map != null && map.get().length() > 0) {
            encoder.writeIndex(1);
            encoder.writeMapStart();
            // The declared count is the object's key count, and the loop writes one item per key,
            // so the two stay equal.
            encoder.setItemCount(map.get().length());
            Iterator<String> iterator = map.get().keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                encoder.startItem();
                encoder.writeString(key);
                // Each value is written as a string with "" as the default, so a reader always
                // gets string values.
                encoder.writeString(map.getString(key, ""));
            }
            encoder.writeMapEnd();
        } else {
            encoder.writeIndex(0);
        }
    }

    /**
     * Params are written as a map only for a positive event type. Any other type writes absent
     * even when params are stored.
     */
    private static void writeParams(Encoder encoder, String eventId, int eventType, String paramsStr) {
        if (eventType > 0) {
            writeNullableStringMap(encoder, paramsStr);
        } else {
            encoder.writeIndex(0);
        }
    }

    @Override
    public void clearThisOnce() {
        // Builds a clause such as "_id IN (4,7,9)" from the ids of the last batch. The trailing
        // comma is cut off before the closing bracket.
        StringBuilder stringBuilder = new StringBuilder();
        // With no recorded ids nothing is deleted, which keeps a first call, or a call after an
        // empty build, from issuing a delete.
        if (mPushIdList != null && mPushIdList.size() > 0) {
            for (String pushId : mPushIdList) {
                stringBuilder.append(pushId);
                stringBuilder.append(",");
            }
            String where = "_id IN (" + new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 1)) + ")";
            EventStoreManager.delete(mTeemoContext.getContext(), where, null);
            // Emptying the list after the delete makes a second call with no build in between a
            // no-op.
            mPushIdList.clear();
        }

    }

    /**
     * Holds one row's values while it is encoded. A single instance is reused for every row, so a
     * field not set in the loop would keep the previous row's value.
     */
    private class Model {
        private long mId;
        private String mEventId;
        private int mEventType;
        private int mEventSource;
        private long mTime;

        private long mDuration;
        private String mParams;

        private String mDeviceInfo;

        private String mSession;

        /**
         * 1: normal
         * 2: immediate debug mode or test environment
         */
        private int mLogType;
        /**
         * Raw JSON object text, written through writeNullableStringMap as fields 51 and 52.
         */
        private String mSwitchStates;
        private String mPermissions;

        private String mBssid;

        /**
         * Raw JSON object text for field 56, written only when the GPS privacy control is on.
         */
        private String mGeoLocationInfo;

        /**
         * Written as decimal text into field 54, so a value of 0 still becomes the non-empty
         * string "0" and is sent.
         */
        private long mLogId;

        private long mLogOrder;

        /**
         * Used by the debug log in assembleData, and includes the raw params and device info text
         * of the row.
         */
        @Override
        public String toString() {
            return "Model{" +
                    "mId=" + mId +
                    ", mEventId='" + mEventId + '\'' +
                    ", mEventType=" + mEventType +
                    ", mEventSource=" + mEventSource +
                    ", mTime=" + mTime +
                    ", mDuration=" + mDuration +
                    ", mParams='" + mParams + '\'' +
                    ", mDeviceInfo='" + mDeviceInfo + '\'' +
                    ", mSession='" + mSession + '\'' +
                    ", mLogType=" + mLogType +
                    ", mSwitchStates='" + mSwitchStates + '\'' +
                    ", mPermissions='" + mPermissions + '\'' +
                    ", mBssid='" + mBssid + '\'' +
                    ", mGeoLocationInfo='" + mGeoLocationInfo + '\'' +
                    ", mLogId=" + mLogId +
                    ", mLogOrder=" + mLogOrder +
                    '}';
        }
    }
}
