/*
 * Keeps statistics bookkeeping in a private shared preferences file: for FPS and for event
 * statistics, the app version last marked finished and a count for it, plus a count of camera
 * quits. It also caches the app version code. Every value depends on the static context set by
 * setApplicationContext. Before that call each getter and getVersionCode return 0 and each setter
 * drops its value. Each version and its count are separate keys, so callers must write both if
 * they need to stay consistent.
 */
package stats.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import com.renvozo.library.camera.util.CameraLog;

/**
 * @Des：数据统计相关的SP管理和设置
 */
public class StatisticsStoreUtil {
	/**
	 * Null until setApplicationContext receives a non-null context; later non-null calls replace
	 * it and null calls are ignored.
	 */
	private static Context appContext;
	/**
	 * 0 means not yet read, so a lookup that fails is tried again on the next call.
	 */
	private static int cachedVersionCode;

	/**
	 * 获取应用版本号
	 *
	 * @return 应用版本号
	 */
	public static int getVersionCode() {
		// Once a non-zero code is stored, later calls return it without querying the package
		// manager.
		if (cachedVersionCode == 0) {
			if (appContext != null) {
				try {
					PackageInfo pi = null;
					PackageManager packageManager = appContext.getPackageManager();
					if (packageManager != null) {
						pi = packageManager.getPackageInfo(appContext.getPackageName(), 0);
					}
					if (pi != null) {
						cachedVersionCode = pi.versionCode;
					}
				} catch (PackageManager.NameNotFoundException e) {
					// A missing package leaves the cache at 0 and is logged only when camera
					// logging is enabled.
					if (CameraLog.isEnabled()) {
						CameraLog.logException("StatisticsStoreUtil", e);
					}
				}
			}
		}
		return cachedVersionCode;
	}

	/**
	 * SP 文件名
	 */
	private static final String SETTING_CONFIG = "setting_config";
	/**
	 * 已结束FPS最新统计的应用版本
	 */
	private static final String FINISHED_FPS_APP_VERSION = "Finished_Fps_App_Version";
	/**
	 * 已结束FPS最新统计的应用版本的计数
	 */
	private static final String FINISHED_FPS_APP_VERSION_COUNT = "Finished_Fps_App_Version_Count";
	/**
	 * 退出当前相机的次数
	 */
	private static final String QUIT_CAMERA_COUNT = "QUIT_CAMERA_COUNT";

	/**
	 * 已结束Event最新统计的应用版本
	 */
	private static final String FINISHED_EVENT_APP_VERSION = "Finished_Event_App_Version";

	/**
	 * 已结束Event最新统计的应用版本的计数
	 */
	private static final String FINISHED_EVENT_APP_VERSION_COUNT = "Finished_Event_App_Version_Count";

	public static void setApplicationContext(Context context) {
		if (context != null) {
			appContext = context;
		}
	}

	@Nullable
	private static SharedPreferences getPreferences() {
		// Fetched again on each call; every accessor shares this one file, so the key names below
		// must stay distinct within it.
		if (appContext != null) {
			return appContext.getSharedPreferences(SETTING_CONFIG, Context.MODE_PRIVATE);
		}
		if (CameraLog.isEnabled()) {
			CameraLog.logMessage("StatisticsStoreUtil", "SharedPreferences is null,sApplicationContext may be null");
		}
		return null;
	}

	public static void setFinishedFpsAppVersion(int versionCode) {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			// apply() updates the in-memory value at once and writes to disk asynchronously, so a
			// later get in this process already sees the new value.
			sharedPreferences.edit().putInt(FINISHED_FPS_APP_VERSION, versionCode).apply();
		}
	}

	public static int getFinishedFpsAppVersion() {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			// 0 stands both for a value that was never recorded and for a missing context.
			return sharedPreferences.getInt(FINISHED_FPS_APP_VERSION, 0);
		}
		return 0;
	}

	public static void setFinishedFpsAppVersionCount(int count) {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			sharedPreferences.edit().putInt(FINISHED_FPS_APP_VERSION_COUNT, count).apply();
		}
	}

	public static int getFinishedFpsAppVersionCount() {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			return sharedPreferences.getInt(FINISHED_FPS_APP_VERSION_COUNT, 0);
		}
		return 0;
	}

	/**
	 * 设置退出当前相机的次数
	 *
	 * @param count 相机次数
	 */
	public static void setQuitCameraCount(int count) {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			sharedPreferences.edit().putInt(QUIT_CAMERA_COUNT, count).apply();
		}
	}

	/**
	 * 获取退出相机的次数
	 *
	 * @return 退出相机的次数
	 */
	public static int getQuitCameraCount() {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			return sharedPreferences.getInt(QUIT_CAMERA_COUNT, 0);
		}
		return 0;
	}

	public static void setFinishedEventAppVersion(int versionCode) {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			sharedPreferences.edit().putInt(FINISHED_EVENT_APP_VERSION, versionCode).apply();
		}
	}

	public static int getFinishedEventAppVersion() {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			return sharedPreferences.getInt(FINISHED_EVENT_APP_VERSION, 0);
		}
		return 0;
	}

	public static void setFinishedEventAppVersionCount(int count) {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			sharedPreferences.edit().putInt(FINISHED_EVENT_APP_VERSION_COUNT, count).apply();
		}
	}

	public static int getFinishedEventAppVersionCount() {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			return sharedPreferences.getInt(FINISHED_EVENT_APP_VERSION_COUNT, 0);
		}
		return 0;
	}
}
