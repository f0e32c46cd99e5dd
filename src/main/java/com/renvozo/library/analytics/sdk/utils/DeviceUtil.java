/*
 * Gathers the device facts the analytics SDK reports, grouped by kind into static holder classes:
 * screen, network, identity, battery, CPU and storage. The holders have no mutable fields, and
 * getGUUID is the one method here that persists anything, storing its id in preferences on first
 * use. Where the code here checks or catches a failure, it returns a fallback instead of throwing:
 * the caller's defaultValue, "", null, or {"0","0"}.
 */
package com.renvozo.library.analytics.sdk.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

import app.analytics2.DeviceInfo;

/** The device facts the analytics SDK reports. */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static final class HardwareUtil {
        private HardwareUtil() {
        }

        /** The screen's size in pixels ("widthxheight"). */
        public static String getResolution(Context context) {
            return DeviceInfo.getResolution2(context);
        }
    }

    public static final class NetworkUtil {
        private NetworkUtil() {
        }

        /** "WIFI", "2G", "3G" or "4G", or defaultValue without a connection. */
        public static String getNetworkType(Context context, String defaultValue) {
            return DeviceInfo.getNetworkType2(context, defaultValue);
        }
    }

    public static final class IdentifyUtil {
        private static final String GUUID_PREFS = "teemo_identify";

        private IdentifyUtil() {
        }

        public static String getICCID(Context context, String defaultValue) {
            return DeviceInfo.getIccId2(context, defaultValue);
        }

        public static String getAndroidId(Context context, String defaultValue) {
            return DeviceInfo.getAndroidId2(context, defaultValue);
        }

        /** An id made from the build's fields, the same on every start of the same device build. */
        public static String getPseudoUniqueId() {
            // The fields are joined in a fixed order, so adding, removing or reordering one
            // changes every id produced.
            String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.DISPLAY + Build.HOST + Build.ID
                    + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.TAGS + Build.TYPE + Build.USER;
            // Each 32-bit hash is sign-extended into one 64-bit half of the UUID, so the id is the
            // same on every call and for any devices whose fields all match.
            return new UUID(fields.hashCode(), Build.FINGERPRINT.hashCode()).toString();
        }

        @SuppressLint({"HardwareIds", "MissingPermission"})
        public static String getHardwareSerialNumber(Context context) {
            try {
                // From Android O the serial comes from Build.getSerial, which throws
                // SecurityException when the app lacks the phone-state permission; earlier
                // versions read the Build.SERIAL field.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            } catch (SecurityException e) {
                return null;
            }
        }

        /** An id made once for this install and kept in the app's preferences. */
        public static String getGUUID(Context context, String defaultValue) {
            // Without a Context nothing is read or stored, and defaultValue comes back.
            if (context == null) {
                return defaultValue;
            }
            android.content.SharedPreferences prefs = context.getSharedPreferences(GUUID_PREFS, Context.MODE_PRIVATE);
            String guuid = prefs.getString("g_uuid", null);
            // Only the first call generates a random id; later calls return the stored one until
            // the app's data is cleared.
            if (guuid == null) {
                guuid = UUID.randomUUID().toString();
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later calls in this process already see the id.
                prefs.edit().putString("g_uuid", guuid).apply();
            }
            return guuid;
        }
    }

    /** The battery's state as the last battery broadcast tells it; each value as text, "" unknown. */
    public static final class BatteryUtil {
        private BatteryUtil() {
        }

        private static String read(Context context, String extra) {
            // Passing a null receiver registers nothing and returns the sticky
            // ACTION_BATTERY_CHANGED intent, or null when the system has none yet.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Checking hasExtra keeps an absent value as "" instead of the 0 default below.
            if (battery == null || !battery.hasExtra(extra)) {
                return "";
            }
            // Values keep the platform's units and codes: temperature in tenths of a degree
            // Celsius, voltage in millivolts, level relative to EXTRA_SCALE (which is not read
            // here), and health and status as BatteryManager constants.
            return String.valueOf(battery.getIntExtra(extra, 0));
        }

        public static String getHealth(Context context) {
            return read(context, BatteryManager.EXTRA_HEALTH);
        }

        public static String getStatus(Context context) {
            return read(context, BatteryManager.EXTRA_STATUS);
        }

        public static String getLevel(Context context) {
            return read(context, BatteryManager.EXTRA_LEVEL);
        }

        public static String getTemperature(Context context) {
            return read(context, BatteryManager.EXTRA_TEMPERATURE);
        }

        public static String getVoltage(Context context) {
            return read(context, BatteryManager.EXTRA_VOLTAGE);
        }
    }

    /** The CPU: its cores, first core's frequency range (kHz) and processor name; "" unknown. */
    public static final class CpuUtil {
        private static final String CPU0 = "/sys/devices/system/cpu/cpu0/cpufreq/";

        private CpuUtil() {
        }

        public static String getNumberOfKernels(Context context) {
            // Counts the processors available to the VM; the Context is not used.
            return String.valueOf(Runtime.getRuntime().availableProcessors());
        }

        public static String getMaxFreq(Context context) {
            // Reads only cpu0's cpufreq file, in kHz, so other cores with different ranges are not
            // reflected.
            return firstLine(CPU0 + "cpuinfo_max_freq");
        }

        public static String getMinFreq(Context context) {
            return firstLine(CPU0 + "cpuinfo_min_freq");
        }

        /** The "Hardware" (else "Processor") line of /proc/cpuinfo. */
        public static String getProcessor(Context context) {
            String processor = "";
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String key = line.substring(0, colon).trim();
                    if (key.equals("Hardware")) {
                        // The first Hardware value returns at once, even when a Processor line
                        // came earlier.
                        return line.substring(colon + 1).trim();
                    }
                    // Only the first Processor value is kept, as the fallback when no Hardware
                    // line exists; an unreadable file gives whatever was found before the error,
                    // else "".
                    if (key.equals("Processor") && processor.isEmpty()) {
                        processor = line.substring(colon + 1).trim();
                    }
                }
            } catch (IOException ignored) {
            }
            return processor;
        }

        private static String firstLine(String path) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line = reader.readLine();
                // An empty file gives "", the same as an unreadable one.
                return line == null ? "" : line.trim();
            } catch (IOException e) {
                return "";
            }
        }
    }

    /** Memory and storage as {total, free} in bytes. */
    public static final class StorageUtil {
        private StorageUtil() {
        }

        public static String[] getRamInfo(Context context) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Without the service, info keeps its zero fields and both values are "0".
            if (manager != null) {
                manager.getMemoryInfo(info);
            }
            return new String[]{String.valueOf(info.totalMem), String.valueOf(info.availMem)};
        }

        public static String[] getRomInfo(Context context) {
            return space(Environment.getDataDirectory());
        }

        public static String[] getSDCardInfo(Context context) {
            // Unmounted or missing external storage answers {"0","0"} without querying it.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return new String[]{"0", "0"};
            }
            return space(Environment.getExternalStorageDirectory());
        }

        private static String[] space(File dir) {
            try {
                // StatFs throws IllegalArgumentException for a path it can't stat, and the catch
                // below turns that into zeros.
                StatFs stat = new StatFs(dir.getPath());
                return new String[]{String.valueOf(stat.getTotalBytes()), String.valueOf(stat.getAvailableBytes())};
            } catch (IllegalArgumentException e) {
                return new String[]{"0", "0"};
            }
        }
    }
}
