/*
 * Gathers a snapshot of app, device and identifier data when built, collects the events, sessions,
 * launches, page visits and Wi-Fi records the caller adds, and serializes all of it as one binary
 * record through the lightavro encoder. The constructor reads every device value up front and
 * hashes some identifiers with MD5 when the sensitive-data control for that item says MD5. The add
 * methods only append to lists. toAvroBytes then calls the private write methods in a fixed order
 * and returns the buffered bytes. The record carries no field names, so a reader depends entirely
 * on that order and on each optional value being preceded by a branch index: 0 for absent, 1 for
 * present followed by the value.
 */
package com.renvozo.library.analytics.migrate.entity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.renvozo.library.analytics.migrate.context.AnalyticsContext;
import com.renvozo.utils.system.SystemUtils;
import com.renvozo.library.analytics.migrate.utils.TelephonyUtils;
import com.renvozo.library.analytics.sdk.content.SensitiveData;
import com.renvozo.library.analytics.sdk.content.SensitiveDataControl;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.crypto.lightavro.Encoder;
import com.renvozo.library.analytics.sdk.crypto.lightavro.EncoderFactory;
import com.renvozo.library.analytics.sdk.crypto.lightavro.Utf8;
import com.renvozo.library.analytics.sdk.db.EventDeviceInfoHelper;
import com.renvozo.library.analytics.sdk.utils.DeviceUtil;
import app.auth.util.Md5Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one upload batch: construct it, add entities, then call toAvroBytes once, because the
 * shared stream is never reset and a second call would append another record after the first.
 */
public class UploadAnalyticsDataEntity {

    /**
     * Keys for the hardware maps below; they are written into the payload as literal strings, so
     * changing one changes the key the receiving side sees.
     */
    private static final String KEY_CPU_KERNELS = "cpu_kernels";
    private static final String KEY_CPU_MAX_FREQ = "cpu_max_freq";
    private static final String KEY_CPU_MIN_FREQ = "cpu_min_freq";
    private static final String KEY_CPU_PROCESSOR = "cpu_processor";

    private static final String KEY_BATTERY_HEALTH = "battery_health";
    private static final String KEY_BATTERY_STATUS = "battery_status";
    private static final String KEY_BATTERY_LEVEL = "battery_level";
    private static final String KEY_BATTERY_TEMPERATURE = "battery_temperature";
    private static final String KEY_BATTERY_VOLTAGE = "battery_voltage";

    private static final String KEY_RAM_TOTAL = "ram_total";
    private static final String KEY_RAM_FREE = "ram_free";

    private static final String KEY_ROM_TOTAL = "rom_total";
    private static final String KEY_ROM_FREE = "rom_free";

    private static final String KEY_SD_CARD_TOTAL = "sd_card_total";
    private static final String KEY_SD_CARD_FREE = "sd_card_free";

    /**
     * Never assigned in this class, so writeCountry always takes the absent branch; the same holds
     * for mCity in writeCity.
     */
    @Deprecated
    private String mCountry;
    @Deprecated
    private String mCity;
    private String mSdkType;
    private String mTimeZone;//时区
    private String mResolution;//手机分辩率
    private String mCarrier;//手机运营商名称
    private int mIsRoot;//是否已经ROOT 1：已经；2；没有,
    private String mChannel;//产品渠道名称,
    private String mAppKey;
    /**
     * Neither coordinate is assigned here, so both keep the default 0.0 and are encoded as present
     * zeros.
     */
    private double mLatitude;//Latitude
    private double mLongitude;
    private String mCurrentIccid;
    private String mIccid;
    private String mOsVersion;//用户操作系统版本
    private String mDeviceModel;//手机型号信息
    private String mAppVersion;//客户端APP的版本信息
    private String mLanguage;//语言
    private String mOsType;
    private String mNetworkType;//网络类型  2G 3G 4G 4GLTE wifi
    private String mCurrentImei;
    private String mImei;//手机IMEI
    private String mMacAddress;//手机MAC
    private String mSdkVersion;//当前该sdk版本

    /**
     * The encoder writes straight into this in-memory stream, and toAvroBytes returns the stream's
     * contents; both are created only in the constructor.
     */
    private ByteArrayOutputStream mOutputStream;
    private Encoder mEncoder;

    /**
     * Filled only by the add methods, in call order, and written in that same order; the counts
     * written to the array headers come from these sizes.
     */
    private List<EventEntity> mEvents;
    private List<SessionEntity> mSessions;
    private List<LaunchEntity> mLaunches;
    private List<SessionPages> mPageInfo;
    private List<WifiEntity> mWifiEntities;
    /**
     * Each hardware map is built once in the constructor from fixed keys, so battery has five
     * entries, CPU four, and RAM, ROM and SD card two each.
     */
    private Map<CharSequence, CharSequence> mBatteryInfo;
    private Map<CharSequence, CharSequence> mCpuInfo;
    private Map<CharSequence, CharSequence> mRamInfo;
    private Map<CharSequence, CharSequence> mRomInfo;
    private Map<CharSequence, CharSequence> mSdCardInfo;

    private String mCurrentAndroidId;
    private String mAndroidId;
    private String mPseudoUniqueId;
    private String mHardwareSerialNumber;
    private String mGid;
    private String mGidStatus;
    private String mUid;
    private String mAppSign;

    private String mLocalIp;
    private String mGuuid;

    /**
     * Copied from the context at construction, not read at upload time, so later changes to the
     * context are not reflected in this batch.
     */
    private long mLastUploadTime;
    private boolean mFirstLaunch;
    private String mPackageName;

    /**
     * When TeemoContext.instance() returns null, the constructor returns before creating the
     * stream, the encoder and any collection, so those fields and every value below stay null.
     */
    public UploadAnalyticsDataEntity(AnalyticsContext context) {
        Context appContext = context.getAppContext();
        TeemoContext teemoContext = TeemoContext.instance();
        if (teemoContext == null) {
            return;
        }

        // Passing null as the second argument asks the factory for a fresh encoder instead of
        // reusing one.
        mOutputStream = new ByteArrayOutputStream();
        mEncoder = EncoderFactory.get().directBinaryEncoder(mOutputStream, null);
        mEvents = new ArrayList<>();
        mSessions = new ArrayList<>();
        mLaunches = new ArrayList<>();
        mPageInfo = new ArrayList<>();
        mWifiEntities = new ArrayList<>();
        mBatteryInfo = new HashMap<>();
        mCpuInfo = new HashMap<>();
        mRamInfo = new HashMap<>();
        mRomInfo = new HashMap<>();
        mSdCardInfo = new HashMap<>();

        // The SDK and OS type strings are constants, so their slots in the record never depend on
        // the device.
        mAppKey = context.getAppKey();
        mAppVersion = SystemUtils.getAppVersion(appContext);
        mSdkType = "android";
        mSdkVersion = "4.6.1";

        // Index 0 is taken as the current IMEI and index 1 as mImei; the array must have at least
        // two elements or the reads below throw.
        String imei[] = EventDeviceInfoHelper.getProcessesIMEI(teemoContext);
        mCurrentImei = imei[0];
        mImei = imei[1];
        // Falls back to the current value: for example, if index 1 is empty and index 0 holds a
        // value, both mImei and mCurrentImei end up with that value and both IMEI slots are
        // written as present.
        if (TextUtils.isEmpty(mImei) && !TextUtils.isEmpty(mCurrentImei)) {
            mImei = mCurrentImei;
        }

        mDeviceModel = Build.MODEL;

        mChannel = EventDeviceInfoHelper.getChannelAttr("");

        mResolution = DeviceUtil.HardwareUtil.getResolution(appContext);
        mCarrier = TelephonyUtils.getCarrier(appContext, null);
        mNetworkType = DeviceUtil.NetworkUtil.getNetworkType(appContext, null);
        mOsType = "android";
        mOsVersion = Build.VERSION.RELEASE;
        mLanguage = SystemUtils.getLanguage();
        // The MAC slot is always a string, never a union, so it starts as an empty string; when
        // the MAC control is MD5, that empty string is hashed and the hash is sent instead.
        mMacAddress = "";
        if (teemoContext.getSensitiveDataControl(SensitiveData.MAC_ADDRESS) == SensitiveDataControl.MD5) {
            mMacAddress = Md5Util.generateMD5(mMacAddress);
        }

        mIsRoot = SystemUtils.isRoot(appContext) ? 1 : 2;

        // Hashing happens before the fallback, so when the ICCID control is MD5, mIccid also
        // receives the hashed value. mIccid is null at this point, so any non-empty current ICCID
        // is copied into it.
        mCurrentIccid = DeviceUtil.IdentifyUtil.getICCID(appContext, null);
        if (teemoContext.getSensitiveDataControl(SensitiveData.ICCID) == SensitiveDataControl.MD5) {
            mCurrentIccid = Md5Util.generateMD5(mCurrentIccid);
        }
        if (TextUtils.isEmpty(mIccid) && !TextUtils.isEmpty(mCurrentIccid)) {
            mIccid = mCurrentIccid;
        }

        // Each identifier is checked against its own control, so GID and GID status can be hashed
        // independently of each other.
        mGid = context.getGidId();
        if (teemoContext.getSensitiveDataControl(SensitiveData.GID) == SensitiveDataControl.MD5) {
            mGid = Md5Util.generateMD5(mGid);
        }
        // String.valueOf never yields null, which is why writeGidStatus can write the present
        // branch without a check.
        mGidStatus = String.valueOf(context.getGidStatus());
        if (teemoContext.getSensitiveDataControl(SensitiveData.GID_STATUS) == SensitiveDataControl.MD5) {
            mGidStatus = Md5Util.generateMD5(mGidStatus);
        }

        // Same order as for ICCID: hash first, then copy into mAndroidId if mAndroidId is empty,
        // so both Android ID slots carry the same hashed or raw value.
        mCurrentAndroidId = DeviceUtil.IdentifyUtil.getAndroidId(appContext, null);
        if (teemoContext.getSensitiveDataControl(SensitiveData.ANDROID_ID) == SensitiveDataControl.MD5) {
            mCurrentAndroidId = Md5Util.generateMD5(mCurrentAndroidId);
        }
        if (TextUtils.isEmpty(mAndroidId) && !TextUtils.isEmpty(mCurrentAndroidId)) {
            mAndroidId = mCurrentAndroidId;
        }

        // The pseudo-unique ID has no sensitive-data check, unlike the hardware serial number just
        // below it.
        mPseudoUniqueId = DeviceUtil.IdentifyUtil.getPseudoUniqueId();
        mHardwareSerialNumber = DeviceUtil.IdentifyUtil.getHardwareSerialNumber(appContext);
        if (teemoContext.getSensitiveDataControl(SensitiveData.HARDWARE_SERIAL_NUMBER) == SensitiveDataControl.MD5) {
            mHardwareSerialNumber = Md5Util.generateMD5(mHardwareSerialNumber);
        }

        // Empty local IP is a string, not null, so writeLocalIp writes the present branch followed
        // by an empty string.
        mTimeZone = SystemUtils.getTimeZone_GMT();
        mUid = context.getUid();
        mAppSign = SystemUtils.getSignature(appContext, null);
        mLocalIp = "";

        // First-launch flag and last upload time are taken from the analytics context here and
        // written near the end of the record.
        mPackageName = context.getAppContext().getPackageName();
        mFirstLaunch = context.isFirstLaunch();
        mLastUploadTime = context.getLastUploadDataTime();

        // Values go into the map exactly as the helpers return them; a null value would reach
        // writeString when the map is encoded.
        mBatteryInfo.put(KEY_BATTERY_HEALTH, DeviceUtil.BatteryUtil.getHealth(appContext));
        mBatteryInfo.put(KEY_BATTERY_STATUS, DeviceUtil.BatteryUtil.getStatus(appContext));
        mBatteryInfo.put(KEY_BATTERY_LEVEL, DeviceUtil.BatteryUtil.getLevel(appContext));
        mBatteryInfo.put(KEY_BATTERY_TEMPERATURE, DeviceUtil.BatteryUtil.getTemperature(appContext));
        mBatteryInfo.put(KEY_BATTERY_VOLTAGE, DeviceUtil.BatteryUtil.getVoltage(appContext));

        mCpuInfo.put(KEY_CPU_KERNELS, DeviceUtil.CpuUtil.getNumberOfKernels(appContext));
        mCpuInfo.put(KEY_CPU_MAX_FREQ, DeviceUtil.CpuUtil.getMaxFreq(appContext));
        mCpuInfo.put(KEY_CPU_MIN_FREQ, DeviceUtil.CpuUtil.getMinFreq(appContext));
        mCpuInfo.put(KEY_CPU_PROCESSOR, DeviceUtil.CpuUtil.getProcessor(appContext));

        // Each storage helper returns an array read as index 0 for total and index 1 for free; an
        // array shorter than two throws here.
        String[] ramInfo = DeviceUtil.StorageUtil.getRamInfo(appContext);
        mRamInfo.put(KEY_RAM_TOTAL, ramInfo[0]);
        mRamInfo.put(KEY_RAM_FREE, ramInfo[1]);

        String[] romInfo = DeviceUtil.StorageUtil.getRomInfo(appContext);
        mRomInfo.put(KEY_ROM_TOTAL, romInfo[0]);
        mRomInfo.put(KEY_ROM_FREE, romInfo[1]);

        String[] sdCardInfo = DeviceUtil.StorageUtil.getSDCardInfo(appContext);
        mSdCardInfo.put(KEY_SD_CARD_TOTAL, sdCardInfo[0]);
        mSdCardInfo.put(KEY_SD_CARD_FREE, sdCardInfo[1]);

        // Written as the very last field of the record.
        mGuuid = DeviceUtil.IdentifyUtil.getGUUID(appContext, null);
    }

    /**
     * No null check; every added entity is dereferenced when the events are encoded.
     */
    public void addEvent(EventEntity event) {
        mEvents.add(event);
    }

    public void addSession(SessionEntity session) {
        mSessions.add(session);
    }

    public void addLaunch(LaunchEntity launch) {
        mLaunches.add(launch);
    }

    /**
     * Each page group is written with its session ID and its nested list of pages; the group's
     * pages list must be non-null.
     */
    public void addSessionPages(SessionPages SessionPage) {
        mPageInfo.add(SessionPage);
    }

    /**
     * Appends every element of the collection in its iteration order; a null collection throws
     * immediately.
     */
    public void addWifiEntities(Collection<WifiEntity> values) {
        mWifiEntities.addAll(values);
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes to it show up in the encoded
     * sessions.
     */
    public List<SessionEntity> getSessions() {
        return mSessions;
    }

    /**
     * Writes every field in schema order and returns the record's bytes. The order of these calls
     * is the record layout, so inserting, removing or reordering a call shifts every later field
     * for the reader.
     */
    public byte[] toAvroBytes() {
        try {
            // The first group mixes plain strings, ints and doubles with optional unions; each
            // write method knows whether its slot is a union.
            writeCity();
            writeSdkType();
            writeTimezone();
            writeResolution();
            writeCarrier();
            writeIsRoot();
            writeChannel();
            writeAppKey();
            writeLatitude();
            writeLongitude();
            writeIccId();
            writeOsVersion();
            writeDeviceModel();
            writeAppVersion();
            writeLanguage();
            writeCountry();
            writeOsType();
            writeNetworkType();
            writeImei();
            writeMacAddress();
            writeSdkVersion();
            writeLocalIp();
            writeUid();
            // Collections follow the scalar header fields; each is an optional array or map
            // written as a branch index, then items framed by start/count/end calls.
            writeLaunches();
            writeSessions();
            writeEvents();
            writeCameraInfo();
            writeBatteryInfo();
            writeCpuInfo();
            writeRamInfo();
            writeRomInfo();
            writeSdcardInfo();
            writeAppSign();
            // five absent optional fields
            for (int i = 0; i < 5; i++) {
                mEncoder.writeIndex(0);
            }
            writeFirstLaunch();
            writePackageName();
            writePageInfo();
            writeLastUploadTime();

            // Identifier slots; most write absent when the value is null or empty, while GID
            // status is always written as present.
            writeCurrentImei();
            writeCurrentIccid();
            writeAndroidId();
            writePseundoUniqueId();
            writeHardwareSerialNumber();
            writeGid();
            writeGidStatus();
            writeAdvertisingId();

            // The advertising ID slots and the installed-apps slot are always absent but still
            // written so that later fields keep their positions.
            writeCurrentAdvertisingId();
            writeCurrentAndroidId();
            writeInstalledApps();
            writeWifiRecords();
            writeGuuId();

            // Flushing pushes anything the encoder holds into the stream before the bytes are
            // copied; closing a ByteArrayOutputStream has no effect, so toByteArray still returns
            // the full buffer.
            mEncoder.flush();
            mOutputStream.close();
            return mOutputStream.toByteArray();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        // Prints only a few identifying fields plus the entity lists, which use their elements'
        // own toString.
        return "{" +
                "uid=" + mUid +
                ", imei=" + mImei +
                ", events=" + mEvents +
                ", sessions=" + mSessions +
                ", launches=" + mLaunches +
                ", pages=" + mPageInfo +
                ", appKey=" + mAppKey +
                ", last_upload_time=" + mLastUploadTime +
                '}';
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of type erasure, so the original object is thrown as is;
        // at the call site T is inferred as RuntimeException, so no throws clause is needed, and
        // the method never actually returns.
        throw (T) thrown;
    }

    /**
     * The flag is encoded as an int, 1 for a first launch and 0 otherwise, not as a boolean.
     */
    private void writeFirstLaunch() {
        int firstLaunch = mFirstLaunch ? 1 : 0;
        mEncoder.writeInt(firstLaunch);
    }

    private void writeGidStatus() {
        // No null or empty check here: the slot is always marked present.
        mEncoder.writeIndex(1);
        mEncoder.writeString(mGidStatus);
    }

    /**
     * Uses the null-only test, so an empty city would still be written as present; the value is
     * wrapped in Utf8 before writing.
     */
    private void writeCity() {
        if (mCity == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(new Utf8(mCity));
        }
    }

    /**
     * A plain string slot with no union index, so the value is required by the record.
     */
    private void writeSdkType() {
        mEncoder.writeString(mSdkType);
    }

    private void writeTimezone() {
        // Union slot: branch 0 alone when the time zone is null, otherwise branch 1 followed by
        // the string.
        if (mTimeZone == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mTimeZone);
        }
    }

    private void writeResolution() {
        mEncoder.writeString(mResolution);
    }

    /**
     * Like writeCity, this tests only for null and wraps the value in Utf8, so an empty carrier
     * name is still sent as present.
     */
    private void writeCarrier() {
        if (mCarrier == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(new Utf8(mCarrier));
        }
    }

    /**
     * Written as a plain int, 1 or 2 as set in the constructor.
     */
    private void writeIsRoot() {
        mEncoder.writeInt(mIsRoot);
    }

    private void writeChannel() {
        mEncoder.writeString(mChannel);
    }

    private void writeAppKey() {
        mEncoder.writeString(mAppKey);
    }

    private void writeLatitude() {
        // Always marked present, so an unset coordinate goes out as 0.0 rather than absent.
        mEncoder.writeIndex(1);
        mEncoder.writeDouble(mLatitude);
    }

    private void writeLongitude() {
        mEncoder.writeIndex(1);
        mEncoder.writeDouble(mLongitude);
    }

    private void writeIccId() {
        // TextUtils.isEmpty treats null and "" alike, so either one makes the slot absent;
        // null-only checks such as writeLocalIp send "" as present.
        if (TextUtils.isEmpty(mIccid)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mIccid);
        }
    }

    private void writeOsVersion() {
        mEncoder.writeString(mOsVersion);
    }

    private void writeDeviceModel() {
        mEncoder.writeString(mDeviceModel);
    }

    private void writeAppVersion() {
        mEncoder.writeString(mAppVersion);
    }

    private void writeLanguage() {
        mEncoder.writeString(mLanguage);
    }

    private void writeCountry() {
        // Always branch 0 in practice because mCountry is never assigned.
        if (mCountry == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mCountry);
        }
    }

    private void writeOsType() {
        mEncoder.writeString(mOsType);
    }

    private void writeNetworkType() {
        // Null-only check: an empty network type from the helper is still written as present.
        if (mNetworkType == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mNetworkType);
        }
    }

    private void writeImei() {
        // Written after the fallback in the constructor, so this is the stored IMEI, or the
        // current one when the stored value was empty.
        if (TextUtils.isEmpty(mImei)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mImei);
        }
    }

    private void writeMacAddress() {
        // Not a union: the empty or hashed string is written directly, with no branch index.
        mEncoder.writeString(mMacAddress);
    }

    private void writeSdkVersion() {
        // Always marked present because the SDK version is a constant set in the constructor.
        mEncoder.writeIndex(1);
        mEncoder.writeString(mSdkVersion);
    }

    private void writeLocalIp() {
        // The constructor sets an empty string, so this slot is normally present with an empty
        // value.
        if (mLocalIp == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mLocalIp);
        }
    }

    private void writeUid() {
        // The user ID comes straight from the context; only null makes it absent, and an empty ID
        // is sent as present.
        if (mUid == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mUid);
        }
    }

    private void writeAppSign() {
        // Null-only test, so an empty signature from the helper is written as present.
        if (mAppSign == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mAppSign);
        }
    }

    /**
     * An empty list is written as absent, never as a zero-length array. Each launch item is: start
     * time as long, duration as a present double, session ID, then optional source.
     */
    private void writeLaunches() {
        if (mLaunches == null || mLaunches.isEmpty()) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            int len = mLaunches.size();
            mEncoder.writeArrayStart();
            // The item count must equal the number of startItem calls that follow; the loop makes
            // one call per list element.
            mEncoder.setItemCount(len);
            for (LaunchEntity launch : mLaunches) {
                mEncoder.startItem();
                mEncoder.writeLong(launch.start_time);
                // The duration is always marked present before its double.
                mEncoder.writeIndex(1);
                mEncoder.writeDouble(launch.duration);
                mEncoder.writeString(launch.session_id);
                if (TextUtils.isEmpty(launch.source)) {
                    mEncoder.writeIndex(0);
                } else {
                    mEncoder.writeIndex(1);
                    mEncoder.writeString(launch.source);
                }
            }
            mEncoder.writeArrayEnd();
        }
    }

    /**
     * Each session item is: start and end times, session ID, optional app version, optional
     * network, then an optional int array of A/B test codes.
     */
    private void writeSessions() {
        if (mSessions == null || mSessions.isEmpty()) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            int len = mSessions.size();
            mEncoder.writeArrayStart();
            mEncoder.setItemCount(len);
            for (SessionEntity session : mSessions) {
                mEncoder.startItem();
                mEncoder.writeLong(session.start_time);
                mEncoder.writeLong(session.end_time);
                mEncoder.writeString(session.session_id);
                if (TextUtils.isEmpty(session.app_version)) {
                    mEncoder.writeIndex(0);
                } else {
                    mEncoder.writeIndex(1);
                    mEncoder.writeString(session.app_version);
                }
                if (TextUtils.isEmpty(session.network)) {
                    mEncoder.writeIndex(0);
                } else {
                    mEncoder.writeIndex(1);
                    mEncoder.writeString(session.network);
                }

                int[] abntestCodes = null;
                if (!TextUtils.isEmpty(session.ab_codes)) {
                    // Brackets and spaces are stripped before splitting: "[12, 34]" becomes
                    // "12,34", which yields codes 12 and 34.
                    String sessionAbTestCodes = session.ab_codes.replace("[", "").replace("]", "").replace(" ", "");
                    String[] abCodes = sessionAbTestCodes.split(",");
                    if (abCodes.length > 0) {
                        abntestCodes = new int[abCodes.length];
                        for (int i = 0; i < abCodes.length; i++) {
                            try {
                                // A code that fails to parse stays 0 in the array: "[12,x]" yields
                                // 12 and 0, and "[]" becomes "", which splits to one empty piece
                                // and yields a single 0.
                                abntestCodes[i] = Integer.parseInt(abCodes[i]);
                            } catch (Exception e) {
                                // unparsable codes stay 0
                            }
                        }
                    }
                }

                // Codes are absent only when ab_codes is null or empty; any non-empty text
                // produces at least one entry.
                if (abntestCodes == null) {
                    mEncoder.writeIndex(0);
                } else {
                    mEncoder.writeIndex(1);
                    mEncoder.writeArrayStart();
                    mEncoder.setItemCount(abntestCodes.length);
                    for (int abntestCode : abntestCodes) {
                        mEncoder.startItem();
                        mEncoder.writeInt(abntestCode);
                    }
                    mEncoder.writeArrayEnd();
                }
            }
            mEncoder.writeArrayEnd();
        }
    }

    /**
     * Each event item is: session ID, start time, event ID, a constant int 0, duration, a fixed
     * absent slot, a string map of parameters, then an optional event type.
     */
    private void writeEvents() {
        if (mEvents == null || mEvents.isEmpty()) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            int len = mEvents.size();

            mEncoder.writeArrayStart();
            mEncoder.setItemCount(len);
            for (EventEntity entity : mEvents) {
                mEncoder.startItem();
                mEncoder.writeString(entity.session_id);
                mEncoder.writeLong(entity.start_time);
                mEncoder.writeString(entity.event_id);
                // The constant 0 and the following absent index fill fixed slots so that the
                // parameter map lands in the right position.
                mEncoder.writeInt(0);
                mEncoder.writeDouble(entity.duration);
                mEncoder.writeIndex(0);

                // params must be non-null because its size is read for the map header; an empty
                // list gives an empty map.
                List<ParamEntity> paramList = entity.params;
                mEncoder.writeMapStart();
                mEncoder.setItemCount(paramList.size());

                for (ParamEntity param : paramList) {
                    mEncoder.startItem();
                    // Name and value are written as a key/value pair; if two parameters share a
                    // name, both pairs are written.
                    mEncoder.writeString(param.param_name);
                    mEncoder.writeString(param.param_value);
                }

                mEncoder.writeMapEnd();
                // Null-only check: an empty event type is written as present.
                if (entity.event_type == null) {
                    mEncoder.writeIndex(0);
                } else {
                    mEncoder.writeIndex(1);
                    mEncoder.writeString(entity.event_type);
                }
            }
            mEncoder.writeArrayEnd();
        }
    }

    /**
     * Always absent; the call keeps the slot's place between the events and the battery map.
     */
    private void writeCameraInfo() {
        mEncoder.writeIndex(0);
    }

    /**
     * Absent only when the map itself is null; when present, pairs are written in HashMap
     * iteration order, which is unspecified but harmless for a map.
     */
    private void writeBatteryInfo() {
        if (mBatteryInfo == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeMapStart();
            mEncoder.setItemCount(mBatteryInfo.size());

            for (Map.Entry<CharSequence, CharSequence> entry : mBatteryInfo.entrySet()) {
                mEncoder.startItem();
                mEncoder.writeString(entry.getKey());
                mEncoder.writeString(entry.getValue());
            }

            mEncoder.writeMapEnd();
        }
    }

    /**
     * Same layout as battery info: present flag, count, then each key/value pair as strings.
     */
    private void writeCpuInfo() {
        if (mCpuInfo == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeMapStart();
            mEncoder.setItemCount(mCpuInfo.size());

            for (Map.Entry<CharSequence, CharSequence> entry : mCpuInfo.entrySet()) {
                mEncoder.startItem();
                mEncoder.writeString(entry.getKey());
                mEncoder.writeString(entry.getValue());
            }

            mEncoder.writeMapEnd();
        }
    }

    /**
     * Two pairs at most, total and free, as filled by the constructor.
     */
    private void writeRamInfo() {
        if (mRamInfo == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeMapStart();
            mEncoder.setItemCount(mRamInfo.size());

            for (Map.Entry<CharSequence, CharSequence> entry : mRamInfo.entrySet()) {
                mEncoder.startItem();
                mEncoder.writeString(entry.getKey());
                mEncoder.writeString(entry.getValue());
            }

            mEncoder.writeMapEnd();
        }
    }

    /**
     * Encoded exactly like the RAM map, with the ROM keys.
     */
    private void writeRomInfo() {
        if (mRomInfo == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeMapStart();
            mEncoder.setItemCount(mRomInfo.size());

            for (Map.Entry<CharSequence, CharSequence> entry : mRomInfo.entrySet()) {
                mEncoder.startItem();
                mEncoder.writeString(entry.getKey());
                mEncoder.writeString(entry.getValue());
            }

            mEncoder.writeMapEnd();
        }
    }

    /**
     * Encoded exactly like the RAM map, with the SD card keys.
     */
    private void writeSdcardInfo() {
        if (mSdCardInfo == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeMapStart();
            mEncoder.setItemCount(mSdCardInfo.size());

            for (Map.Entry<CharSequence, CharSequence> entry : mSdCardInfo.entrySet()) {
                mEncoder.startItem();
                mEncoder.writeString(entry.getKey());
                mEncoder.writeString(entry.getValue());
            }

            mEncoder.writeMapEnd();
        }
    }

    /**
     * An array of page groups, each holding a session ID and a nested array of pages with ID,
     * start time and end time; every nested array needs its own start, count and end calls.
     */
    private void writePageInfo() {
        if (mPageInfo == null || mPageInfo.isEmpty()) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeArrayStart();
            mEncoder.setItemCount(mPageInfo.size());
            for (SessionPages entry : mPageInfo) {
                mEncoder.startItem();
                mEncoder.writeString(entry.session_id);
                List<PageEntity> pageInfos = entry.pages;
                mEncoder.writeArrayStart();
                mEncoder.setItemCount(pageInfos.size());
                for (PageEntity pageInfo : pageInfos) {
                    mEncoder.startItem();
                    mEncoder.writeString(pageInfo.page_id);
                    mEncoder.writeLong(pageInfo.start_time);
                    mEncoder.writeLong(pageInfo.end_time);
                }

                mEncoder.writeArrayEnd();
            }

            mEncoder.writeArrayEnd();
        }
    }

    /**
     * A plain long slot with no union, so a zero upload time is sent as 0.
     */
    private void writeLastUploadTime() {
        mEncoder.writeLong(mLastUploadTime);
    }

    private void writePackageName() {
        // Present in practice, since the package name comes from the application context.
        if (mPackageName == null) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mPackageName);
        }
    }

    /**
     * Written unhashed unless the helper that supplied it returned a hashed value; IMEI has no MD5
     * check in the constructor.
     */
    private void writeCurrentImei() {
        if (TextUtils.isEmpty(mCurrentImei)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mCurrentImei);
        }
    }

    /**
     * Hashed in the constructor when the ICCID control is MD5; an empty value is written as
     * absent.
     */
    private void writeCurrentIccid() {
        if (TextUtils.isEmpty(mCurrentIccid)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mCurrentIccid);
        }
    }

    /**
     * Holds the current Android ID when the stored one was empty, so it normally matches the
     * current-ID slot written later.
     */
    private void writeAndroidId() {
        if (TextUtils.isEmpty(mAndroidId)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mAndroidId);
        }
    }

    /**
     * The method name keeps its spelling; it writes the pseudo-unique ID, or absent when that ID
     * is empty.
     */
    private void writePseundoUniqueId() {
        if (TextUtils.isEmpty(mPseudoUniqueId)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mPseudoUniqueId);
        }
    }

    /**
     * Hashed in the constructor when its control is MD5; an empty serial is written as absent.
     */
    private void writeHardwareSerialNumber() {
        if (TextUtils.isEmpty(mHardwareSerialNumber)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mHardwareSerialNumber);
        }
    }

    /**
     * An empty GID is absent; a hashed one is a non-empty digest string and is written as present.
     */
    private void writeGid() {
        if (TextUtils.isEmpty(mGid)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mGid);
        }
    }

    /**
     * Always absent; kept only to hold the slot's position.
     */
    private void writeAdvertisingId() {
        mEncoder.writeIndex(0);
    }

    private void writeCurrentAdvertisingId() {
        mEncoder.writeIndex(0);
    }

    /**
     * Written after the advertising slots, which is the order the record layout needs.
     */
    private void writeCurrentAndroidId() {
        if (TextUtils.isEmpty(mCurrentAndroidId)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mCurrentAndroidId);
        }
    }

    /**
     * Always absent, occupying the installed-apps position before the Wi-Fi records.
     */
    private void writeInstalledApps() {
        mEncoder.writeIndex(0);
    }

    private void writeWifiRecords() {
        // An empty list is written as absent. Each record is: session ID, time, then an optional
        // name that is absent when empty.
        if (mWifiEntities == null || mWifiEntities.isEmpty()) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeArrayStart();
            mEncoder.setItemCount(mWifiEntities.size());

            for (WifiEntity entity : mWifiEntities) {
                mEncoder.startItem();
                mEncoder.writeString(entity.sessionId);
                mEncoder.writeLong(entity.time);
                if (TextUtils.isEmpty(entity.name)) {
                    mEncoder.writeIndex(0);
                } else {
                    mEncoder.writeIndex(1);
                    mEncoder.writeString(entity.name);
                }
            }

            mEncoder.writeArrayEnd();
        }
    }

    private void writeGuuId() {
        // The last write of the record; an empty GUUID is written as absent.
        if (TextUtils.isEmpty(mGuuid)) {
            mEncoder.writeIndex(0);
        } else {
            mEncoder.writeIndex(1);
            mEncoder.writeString(mGuuid);
        }
    }
}
