/*
 * Static helpers that report device and network facts: connectivity, network type, carrier,
 * Android ID, MAC address, SIM ICC ID, time zone, screen resolution, app version and a device id.
 * When a context, permission or system service is missing, or a call throws, each helper returns
 * false, a caller-supplied default, null or the empty string instead of failing. The carrier, MAC
 * and ICC ID lookups, and the three connectivity checks, all go through checkPermission2 first.
 * Identifier, carrier, time zone, resolution and version results are kept in static fields after
 * the first success, so later device changes are not seen until the process restarts.
 * getNetworkType2 hands mobile subtypes to getMobileSubType2, which sorts them into generation
 * labels.
 */
package app.analytics2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.system.android.AppUtils;
import logging.Logger2;
import display.DensityUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class DeviceInfo {
	/**
	 * Gates every Logger2 call below; the debug lines print the cached values together with the
	 * defaults passed in.
	 */
	private static final boolean DEBUG = Logger2.DEBUG;

	private static final String TAG = "MtbGlobalAdConfig";

	/**
	 * Public switch: when true, currentTime returns the constant 1 instead of the wall clock, so
	 * every caller gets the same fixed timestamp.
	 */
	public static boolean fixedTimeEnabled = false;

	private static boolean isInitialize = false;

	/**
	 * Lazy caches shared by all callers for the life of the process. A null value (an empty one
	 * for appVersion, macAddress and deviceId) means no result has been stored yet, and the lookup
	 * runs again on the next call.
	 */
	private static String carrier;
	private static String androidId;
	private static String macAddress;
	private static String timeZone;
	private static String appVersion;
	private static String resolution;
	private static String iccId;
	private static String deviceId;

	/**
	 * Returns true only when ACCESS_NETWORK_STATE and INTERNET are both granted and the active
	 * network reports connected. A missing service, no active network or any exception yields
	 * false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		try {
			NetworkInfo mNetworkInfo;
			if (!checkPermission2(context, "android.permission.ACCESS_NETWORK_STATE")) {
				return false;
			}
			if (!checkPermission2(context, "android.permission.INTERNET")) {
				return false;
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			}
			mNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isConnected();
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Is wifi network connected
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context context) {
		// Uses the same permission gate as isNetworkConnected, but asks for the Wi-Fi network info
		// by type instead of the active network. Any failure gives false.
		if (context == null) {
			return false;
		}
		try {
			NetworkInfo mWiFiNetworkInfo;
			if (!checkPermission2(context, "android.permission.ACCESS_NETWORK_STATE")) {
				return false;
			}
			if (!checkPermission2(context, "android.permission.INTERNET")) {
				return false;
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			}
			mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isConnected();
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static long currentTime() {
		if (fixedTimeEnabled) {
			return 1;
		}
		return System.currentTimeMillis();
	}

	/**
	 * Checks the permission against this app's own package name. It returns false only for a null
	 * context or an explicit denial from PackageManager.
	 */
	public static boolean checkPermission2(Context context, String permission) {
		if (null == context) {
			return false;
		}
		// Treated as granted when the lookup itself fails
		int perm = PackageManager.PERMISSION_GRANTED;
		try {
			perm = context.getPackageManager().checkPermission(permission, context.getPackageName());
		} catch (Exception e) {
		}

		if (perm == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null context returns the empty string, not defaultValue. When Settings returns null,
	 * nothing is cached and defaultValue is returned, so the next call queries again.
	 */
	@SuppressLint("HardwareIds")
	public static String getAndroidId2(Context context, String defaultValue) {
		if (DEBUG) {
			Logger2.log(TAG, "getAndroidId() called with: context = [" + context + "], defaultValue = [" + defaultValue
					+ "]");
		}
		if (context == null) {
			return "";
		}
		if (androidId != null) {
			return androidId;
		}
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (DEBUG) {
			Logger2.log(TAG, "getAndroidId() called with: androidId = [" + androidId + "], defaultValue = ["
					+ defaultValue + "]");
		}
		return (androidId == null) ? defaultValue : androidId;
	}

	/**
	 * Get the current application version
	 */
	public static String getAppVersion2() {
		// Only a non-empty version name from AppUtils is stored. If none is available, the
		// still-unset cache (null) is returned and the lookup repeats on the next call.
		if (!TextUtils.isEmpty(appVersion)) {
			return appVersion;
		}
		final String versionName = AppUtils.getVersionName();
		if (!TextUtils.isEmpty(versionName)) {
			appVersion = versionName;
		}
		if (DEBUG) {
			Logger2.log(TAG, "getAppVersion() called with: sAppVersion = [" + appVersion + "]");
		}
		return appVersion;
	}

	/**
	 * Get the network operator name of the current SIM card.
	 *
	 * if there get exception, default return the defaultCarrier value.
	 *
	 * @param defaultCarrier value returned when the operator is unavailable
	 * @return str
	 */
	public static String getCarrier2(Context context, String defaultCarrier) {
		if (DEBUG) {
			Logger2.log(TAG, "getCarrier() called with: sCarrier = [" + carrier + "], defaultCarrier = ["
					+ defaultCarrier + "]");
		}
		try {
			// The permission is checked before the cache, so a cached carrier is returned only
			// while READ_PHONE_STATE is granted. A null context also fails here and gives
			// defaultCarrier.
			boolean isPermissionEnable = checkPermission2(context, "android.permission.READ_PHONE_STATE");
			if (!isPermissionEnable) {
				if (DEBUG) {
					Logger2.log(TAG, "getCarrier() called with: !isPermissionEnable defaultCarrier = [" + defaultCarrier + "]");
				}
				return defaultCarrier;
			}
			// Check the cache, do not read every time
			if (carrier != null) {
				return carrier;
			}

			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (null == telephonyManager) {
				return defaultCarrier;
			}

			int iSimStat = telephonyManager.getSimState();
			// The operator name is read and cached only when the SIM is ready. Any other SIM state
			// falls through to defaultCarrier, and nothing is cached.
			if (iSimStat == TelephonyManager.SIM_STATE_READY) {
				final String networkOperator = telephonyManager.getNetworkOperatorName();
				if (networkOperator != null) {
					carrier = networkOperator;
					if (DEBUG) {
						Logger2.log(TAG, "getCarrier() called with: return sCarrier = [" + carrier + "]");
					}
					return carrier;
				}
			}
		} catch (Exception e) {
			if (DEBUG) {
				Logger2.log(TAG, "getCarrier() called with: e = [" + e.toString() + "]");
			}
		}

		if (DEBUG) {
			Logger2.log(TAG, "getCarrier() called with: return defaultCarrier = [" + defaultCarrier + "]");
		}
		return defaultCarrier;
	}

	/**
	 * Get the MAC value of the current device, such as the 48-bit value of the wireless
	 * device.
	 * <br><br><strong>Attention:</strong><br>
	 * Requires wifi state permission.
	 * <br>
	 * android.permission.ACCESS_WIFI_STATE
	 *
	 * @return str
	 */
	public static String getMacAddress4(Context context, String defaultValue) {
		// The cache is checked before the context, so a stored MAC is returned even for a null
		// context. The WifiManager connection info serves only as a gate; the address itself comes
		// from the interface named wlan0 (matched case-insensitively).
		if (DEBUG) {
			Logger2.log(TAG, "getMacAddress() called with: context = [" + context + "], defaultValue = ["
					+ defaultValue + "]");
		}
		if (!TextUtils.isEmpty(macAddress)) {
			return macAddress;
		}
		if (context == null) {
			return defaultValue;
		}
		try {
			boolean isGranted = checkPermission2(context, "android.permission.ACCESS_WIFI_STATE");
			if (!isGranted) {
				return defaultValue;
			}

			final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			if (wifi == null) {
				return defaultValue;
			}
			final WifiInfo info = wifi.getConnectionInfo();
			if (info == null) {
				return defaultValue;
			}
			// Any exception while listing or reading the interfaces is caught below and returns
			// defaultValue.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0"))
					continue;
				byte[] bytes = intf.getHardwareAddress();
				if (bytes == null) {
					// A wlan0 interface with no hardware address yields the empty string, which is
					// not cached, so the next call retries.
					return "";
				}
				StringBuilder buf = new StringBuilder();
				for (byte b : bytes) {
					// Each byte becomes two uppercase hex digits and a colon, with negative bytes
					// formatted as unsigned. For example, bytes 0x0A and 0xFF build "0A:FF:", and
					// the trailing colon is trimmed below to give "0A:FF".
					buf.append(String.format("%02X:", b));
				}
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				if (DEBUG) {
					Logger2.log(TAG, "getMacAddress() called with: macAddress = [" + buf.toString()
							+ "], defaultValue = [" + defaultValue + "]");
				}
				// Only a fully built address is cached; it is stored and returned in one step.
				return macAddress = buf.toString();
			}
		}

		catch (final Exception e) {
			return defaultValue;
		}
		// Reached when no interface is named wlan0; this fixed literal is returned but not cached.
		return "02:00:00:00:00:00";
	}

	/**
	 * Get time zone as a GMT offset in whole hours. If the default time zone is
	 * unavailable, return null.
	 *
	 * @return str
	 */
	public static String getTimeZone() {
		// Check the cache, do not read every time
		if (timeZone != null) {
			return timeZone;
		}
		TimeZone tz = TimeZone.getDefault();
		if (tz != null) {
			// Integer division truncates toward zero, and getRawOffset ignores daylight saving.
			// For example, +05:30 (19800000 ms) gives 330 minutes and then 5, so "GMT+5"; -03:30
			// gives -210 and then -3, so "GMT-3".
			int offset = (tz.getRawOffset() / (1000 * 60) / 60);
			char sign = '+';
			// The sign is split off so that a negative offset is written as '-' followed by its
			// absolute value.
			if (offset < 0) {
				sign = '-';
				offset = -offset;
			}
			timeZone = "GMT" + sign + offset;
			return timeZone;
		} else {
			return null;
		}
	}

	/**
	 * Get the current network type
	 *
	 * @param defaultValue The value of no network
	 * @return str the current network connection, if there is not any network
	 * connection, return defaultValue
	 */
	@SuppressWarnings("deprecation")
	public static String getNetworkType2(Context context, String defaultValue) {
		// Not cached, so each call reflects the current active network, which must be both
		// available and connected. Wi-Fi maps to "WIFI" and mobile goes to getMobileSubType2. Any
		// other type, a missing permission or service, or an exception returns defaultValue.
		if (DEBUG) {
			Logger2.log(TAG, "getNetworkType() called with: context = [" + context + "], defaultType = ["
					+ defaultValue + "]");
		}
		if (context == null) {
			return defaultValue;
		}
		try {
			if (!checkPermission2(context, "android.permission.ACCESS_NETWORK_STATE")) {
				return defaultValue;
			}
			if (!checkPermission2(context, "android.permission.INTERNET")) {
				return defaultValue;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return defaultValue;
			}
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
				if (DEBUG) {
					Logger2.log(TAG, "getNetworkType() called with: networkInfo.getType() = ["
							+ networkInfo.getType() + "], defaultType = [" + defaultValue + "]");
				}
				switch (networkInfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						return "WIFI";
					case ConnectivityManager.TYPE_MOBILE:
						return getMobileSubType2(networkInfo.getSubtype(), defaultValue);
					default:
						break;
				}
			}
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Get the ICC ID of the SIM card, the role is to identify the SIM card.
	 * Can be used TelephonyManager.getSimSerialNumber () to get.
	 * <br><br><strong>Attention:</strong><br>
	 * Requires phone read status permissions.
	 * <br>
	 * android.permission.READ_PHONE_STATE
	 *
	 * @return str
	 */
	@SuppressWarnings("deprecation")
	public static String getIccId2(Context context, String defaultValue) {
		// A null context fails the permission check and returns defaultValue. When the service is
		// missing or the serial is null, defaultValue itself is cached and returned on later
		// calls. An exception clears the cache and returns null.
		if (DEBUG) {
			Logger2.log(TAG, "getIccId() called with: sIccId = [" + iccId + "], defaultValue = [" + defaultValue
					+ "]");
		}
		try {
			if (!checkPermission2(context, "android.permission.READ_PHONE_STATE")) {
				return defaultValue;
			}
			if (iccId != null) {
				return iccId;
			}

			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			final String rawIccId = telephonyManager == null ? defaultValue : telephonyManager
					.getSimSerialNumber();
			iccId = rawIccId == null ? defaultValue : rawIccId;
		} catch (Exception e) {
			iccId = null;
		}
		if (DEBUG) {
			Logger2.log(TAG, "getIccId() called with: return sIccId = [" + iccId + "]");
		}
		return iccId;
	}

	/**
	 * Get resolution as "widthxheight", or null if the context or window manager
	 * is unavailable.
	 *
	 * @return str
	 */
	public static String getResolution2(Context context) {
		// A null context returns null even if a value is cached. The string is width "x" height of
		// the default display, e.g. 1080 by 2340 gives "1080x2340", and it is cached, so later
		// rotation is not reflected.
		if (DEBUG) {
			Logger2.log(TAG, "getResolution() called with: sResolution = [" + resolution + "]");
		}
		if (context == null) {
			return null;
		}
		// Check the cache, do not read every time
		if (resolution != null) {
			return resolution;
		}
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			resolution = dm.widthPixels + "x" + dm.heightPixels;
			if (DEBUG) {
				Logger2.log(TAG, "getResolution() called with: return sResolution = [" + resolution + "]");
			}
			return resolution;
		}
		return null;
	}

	/**
	 * Stores whatever DensityUtils.getDeviceId returns. An empty or null result is not treated as
	 * cached, so defaultValue is returned and the lookup repeats on the next call.
	 */
	@SuppressLint("HardwareIds")
	public static String getDeviceId4(Context context, String defaultValue) {
		if (DEBUG) {
			Logger2.log(TAG, "getDeviceId() called with: sDeviceId = [" + deviceId + "], defaultValue = ["
					+ defaultValue + "]");
		}
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}
		deviceId = DensityUtils.getDeviceId();
		return TextUtils.isEmpty(deviceId) ? defaultValue : deviceId;
	}

	/**
	 * Sorts a TelephonyManager network subtype into a generation label. Only LTE counts as 4G, and
	 * any subtype not listed, including unknown, returns defaultValue.
	 */
	private static String getMobileSubType2(int subType, String defaultValue) {
		if (DEBUG) {
			Logger2.log(TAG, "getMobileSubType() called with: networkType = [" + subType + "], defaultType = ["
					+ defaultValue + "]");
		}
		boolean is2G = (subType == TelephonyManager.NETWORK_TYPE_GPRS
				|| subType == TelephonyManager.NETWORK_TYPE_EDGE
				|| subType == TelephonyManager.NETWORK_TYPE_CDMA
				|| subType == TelephonyManager.NETWORK_TYPE_1xRTT || subType == TelephonyManager.NETWORK_TYPE_IDEN);

		boolean is3G = (subType == TelephonyManager.NETWORK_TYPE_UMTS
				|| subType == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| subType == TelephonyManager.NETWORK_TYPE_EVDO_A
				|| subType == TelephonyManager.NETWORK_TYPE_HSDPA
				|| subType == TelephonyManager.NETWORK_TYPE_HSUPA
				|| subType == TelephonyManager.NETWORK_TYPE_HSPA
				|| subType == TelephonyManager.NETWORK_TYPE_EVDO_B
				|| subType == TelephonyManager.NETWORK_TYPE_EHRPD
				|| subType == TelephonyManager.NETWORK_TYPE_HSPAP);

		boolean is4G = (subType == TelephonyManager.NETWORK_TYPE_LTE);

		if (is2G) {
			return "2G";
		} else if (is3G) {
			return "3G";
		} else if (is4G) {
			return "4G";
		} else {
			return defaultValue;
		}
	}
}
