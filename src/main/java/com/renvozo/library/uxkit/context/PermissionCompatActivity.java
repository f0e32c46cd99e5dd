/*
 * Runs runtime permission requests for the activities that extend this class, through three
 * callback styles: a legacy callback whose request code is the OR of per-group bits, and async and
 * sync callbacks whose request code comes from the callback's hash code. Before the system prompt
 * it can show a usage explanation dialog, and for required permissions that can no longer be
 * prompted it offers a dialog that opens the app settings. Permissions ever requested are recorded
 * in preferences, so a permission never asked can be told apart from one the system will no longer
 * prompt for. After returning from settings, onResume checks the permissions again and reports.
 * The class also handles a shake detector, a tip controller and some cleanup of leaked references
 * on destroy.
 */
package com.renvozo.library.uxkit.context;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvozo.common.AppConfigDialog;
import com.renvozo.common.MeiyanMatrixHelper;
import com.renvozo.common.MatrixTipController;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ActivityUtils;
import com.renvozo.util.ShakeDetector;

import defaultInputText.ArrayMergeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import logging.Logger2;
import prefs.PrefsHelper;
import toast.ToastUtil;

/**
 * 检查6.0动态权限的 APP, 兼容性的解决办法
 * <p>
 * 1.所有需要使用动态权限的界面从该类继承
 * <p>
 * 2.当需要使用权限时调用 {@link #checkPermission(String[], LegacyPermissionCallback)}
 * 传入需要请求的权限组和回调，当权力全部获取到{@link LegacyPermissionCallback#onAllGranted(String[])}会被调用,如果没有获取
 * {@link LegacyPermissionCallback#onPermissionDenied(String[])}会被调用，返回 true 时自动显示是否跳转到设置中授予权限的dialog
 */
public abstract class PermissionCompatActivity extends GlideMemoryOptimizeActivity {

    private static final String TAG = "PermissionCompatActivity";

    public static final int STORAGE_PERMISSION_REQUEST_CODE = 0;
    /**
     * Each group has its own bit, so groups ORed into one request code stay apart: camera plus
     * location gives 2 | 4 = 6.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1 << 1;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1 << 2;
    public static final int SENSORS_PERMISSION_REQUEST_CODE = 1 << 4;
    public static final int PHONE_PERMISSION_REQUEST_CODE = 1 << 5;
    public static final int MICROPHONE_PERMISSION_REQUEST_CODE = 1 << 6;
    public static final int SMS_PERMISSION_REQUEST_CODE = 1 << 7;
    public static final int CONTACTS_PERMISSION_REQUEST_CODE = 1 << 3;
    public static final int CALENDAR_PERMISSION_REQUEST_CODE = 1 << 8;
    /**
     * The preferences table used by markPermissionRequested and isPermissionRequestedEver, with
     * one boolean per permission string.
     */
    public static final String PERMISSION_TABLE = "PERMISSION_TABLE";
    /**
     * 权限-申请码 的映射表
     * <p>
     * 同一权限组的权限使用相同的请求码，不同权限组的请求码按位或合成最终的请求码
     */
    private static Map<String, Integer> sPermissionMap = new ArrayMap<>();

    static {
        //日历權限
        sPermissionMap.put(Manifest.permission.READ_CALENDAR, CALENDAR_PERMISSION_REQUEST_CODE);
        // Both calendar permissions share one code, so asking for both sets the calendar bit only
        // once.
        sPermissionMap.put(Manifest.permission.WRITE_CALENDAR, CALENDAR_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.RECORD_AUDIO, MICROPHONE_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.READ_CONTACTS, CONTACTS_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.WRITE_CONTACTS, CONTACTS_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.GET_ACCOUNTS, CONTACTS_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.READ_PHONE_STATE, PHONE_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.CALL_PHONE, PHONE_PERMISSION_REQUEST_CODE);
        // Every permission passed to getRequestCode(String[]) must have an entry here, because
        // that method unboxes the lookup result.
        sPermissionMap.put("com.android.voicemail.permission.ADD_VOICEMAIL", PHONE_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.USE_SIP, PHONE_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.PROCESS_OUTGOING_CALLS, PHONE_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.SEND_SMS, SMS_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.RECEIVE_SMS, SMS_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.READ_SMS, SMS_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.RECEIVE_WAP_PUSH, SMS_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.RECEIVE_MMS, SMS_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.BROADCAST_SMS, SMS_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.READ_CALL_LOG, PHONE_PERMISSION_REQUEST_CODE);
        sPermissionMap.put(Manifest.permission.WRITE_CALL_LOG, PHONE_PERMISSION_REQUEST_CODE);
    }

    /** permission map to its name STRING RES ID */
    private static Map<String, Integer> sPermissionNameMap = new ArrayMap<>();
    /**
     * the integer means StringRes in this instance.<br/>
     * Describe the specific usage of classified permissions.
     */
    private static SparseIntArray sPermissionExplanationsMap;
    /**
     * the integer means StringRes in this instance.<br/>
     * Describe the specific alert of classified permissions.
     */
    private static SparseIntArray sPermissionDenyAlert;
    /**
     * 权限类别（名称字符串资源）到用途说明项的映射
     */
    private static SparseArray<MajorPermissionsUsagesDialog.PermissionUsageItem> sPermissionsUsagesMap;

    /**
     * Holds the name string resources of the categories treated as required, not permission
     * strings. isRequiredPermission maps a permission to its category through sPermissionNameMap
     * and then checks this set, and setIsRequiredPermission edits it at run time.
     */
    private static Set<Integer> sRequiredPermissionsSet;

    /** true: waiting for the user to grant permissions in the app settings. */
    private boolean mIsWaitingForPermissionGrantedOnResume;
    /** if need auto finish when any necessary permission denied */
    private boolean mAutoFinishIfAnyNecessaryDenied;
    /**
     * In the async flow, this lists the requested permissions that were already held when the
     * request started, which have been reported at once. onResume removes them so they are not
     * reported a second time.
     */
    private List<String> mGrantedPermissionList;

    /**
     * Created lazily on the first idle pass after onResume, registered again on later resumes and
     * unregistered in onStop.
     */
    private ShakeDetector mSensorHelper;
    /**
     * Kept while the idle callback is still pending, so onDestroy can remove it before it runs.
     */
    private MessageQueue.IdleHandler idleHandler;

    static {
        {
            //日历權限
            sPermissionNameMap.put(Manifest.permission.READ_CALENDAR, R.string.calendar_permission);
            // The names are keyed by category and not by group code, so explanations, deny alerts
            // and usage items are all looked up through this name resource.
            sPermissionNameMap.put(Manifest.permission.WRITE_CALENDAR, R.string.calendar_permission);
            sPermissionNameMap.put(Manifest.permission.CAMERA, R.string.camera_permission);
            sPermissionNameMap.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_permission);
            sPermissionNameMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.location_permission);
            sPermissionNameMap.put(Manifest.permission.RECORD_AUDIO, R.string.microphone_permission);
            sPermissionNameMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.storage_permission);
            sPermissionNameMap.put(Manifest.permission.READ_CONTACTS, R.string.contacts_permission);
            sPermissionNameMap.put(Manifest.permission.WRITE_CONTACTS, R.string.contacts_permission);
            sPermissionNameMap.put(Manifest.permission.GET_ACCOUNTS, R.string.phone_permission);
            sPermissionNameMap.put(Manifest.permission.READ_PHONE_STATE, R.string.phone_permission);
            sPermissionNameMap.put(Manifest.permission.CALL_PHONE, R.string.phone_permission);
            sPermissionNameMap.put("com.android.voicemail.permission.ADD_VOICEMAIL", R.string.phone_permission);
            sPermissionNameMap.put(Manifest.permission.USE_SIP, R.string.phone_permission);
            sPermissionNameMap.put(Manifest.permission.PROCESS_OUTGOING_CALLS, R.string.phone_permission);
            sPermissionNameMap.put(Manifest.permission.SEND_SMS, R.string.sms_permission);
            sPermissionNameMap.put(Manifest.permission.RECEIVE_SMS, R.string.sms_permission);
            sPermissionNameMap.put(Manifest.permission.READ_SMS, R.string.sms_permission);
            sPermissionNameMap.put(Manifest.permission.RECEIVE_WAP_PUSH, R.string.sms_permission);
            sPermissionNameMap.put(Manifest.permission.RECEIVE_MMS, R.string.sms_permission);
            sPermissionNameMap.put(Manifest.permission.BROADCAST_SMS, R.string.sms_permission);
            sPermissionNameMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.storage_permission);
            sPermissionNameMap.put(Manifest.permission.READ_CALL_LOG, R.string.phone_permission);
            sPermissionNameMap.put(Manifest.permission.WRITE_CALL_LOG, R.string.phone_permission);
        }
        // Only five categories get an explanation here. hasPermissionsUsagesExplanations reads a
        // missing key as 0, so a request made up only of calendar, contacts or SMS permissions
        // goes straight to the system prompt.
        sPermissionExplanationsMap = new SparseIntArray();
        sPermissionExplanationsMap.put(R.string.storage_permission, R.string.request_permission_content_alert_storage);
        sPermissionExplanationsMap.put(R.string.camera_permission, R.string.request_permission_content_alert_camera);
        sPermissionExplanationsMap.put(R.string.microphone_permission, R.string.request_permission_content_alert_microphone);
        sPermissionExplanationsMap.put(R.string.location_permission, R.string.request_permission_content_alert_location);
        sPermissionExplanationsMap.put(R.string.phone_permission, R.string.request_permission_content_alert_phone);

        // Read by getDefaultPermissionDenyAlertDialog. The camera, microphone and location entries
        // reuse their explanation texts, while storage and phone have texts of their own.
        sPermissionDenyAlert = new SparseIntArray();
        sPermissionDenyAlert.put(R.string.storage_permission, R.string.request_permission_content_go_to_setting_storage);
        sPermissionDenyAlert.put(R.string.camera_permission, R.string.request_permission_content_alert_camera);
        sPermissionDenyAlert.put(R.string.microphone_permission, R.string.request_permission_content_alert_microphone);
        sPermissionDenyAlert.put(R.string.location_permission, R.string.request_permission_content_alert_location);
        sPermissionDenyAlert.put(R.string.phone_permission, R.string.request_permission_content_go_to_setting_phone);

        // Items shown by getDefaultPermissionUsageExplanationsDialog. A category with no entry
        // here is simply left out of that dialog.
        sPermissionsUsagesMap = new SparseArray<>();

        MajorPermissionsUsagesDialog.PermissionUsageItem usageItem = new MajorPermissionsUsagesDialog.PermissionUsageItem();
        usageItem.iconResId = R.drawable.uxkit_widget__ic_permission_storage;
        usageItem.titleResId = R.string.uxkit_widget__allow_storage_permission;
        usageItem.contentResId = R.string.uxkit_widget__save_processed_pictures;
        sPermissionsUsagesMap.put(R.string.storage_permission, usageItem);
        usageItem = new MajorPermissionsUsagesDialog.PermissionUsageItem();
        usageItem.iconResId = R.drawable.uxkit_widget__ic_permission_location;
        usageItem.titleResId = R.string.uxkit_widget__allow_access_location;
        usageItem.contentResId = R.string.uxkit_widget__add_locations_information_to_pictures;
        sPermissionsUsagesMap.put(R.string.location_permission, usageItem);
        usageItem = new MajorPermissionsUsagesDialog.PermissionUsageItem();
        usageItem.iconResId = R.drawable.uxkit_widget__ic_permission_telephony;
        usageItem.titleResId = R.string.uxkit_widget__allow_access_telephone;
        usageItem.contentResId = R.string.uxkit_widget__help_improve_user_experience;
        sPermissionsUsagesMap.put(R.string.phone_permission, usageItem);
        usageItem = new MajorPermissionsUsagesDialog.PermissionUsageItem();
        usageItem.iconResId = R.drawable.uxkit_widget__ic_permission_camera;
        usageItem.titleResId = R.string.uxkit_widget__allow_access_camera;
        usageItem.contentResId = R.string.uxkit_widget__open_to_capture_photos;
        sPermissionsUsagesMap.put(R.string.camera_permission, usageItem);
        usageItem = new MajorPermissionsUsagesDialog.PermissionUsageItem();
        usageItem.iconResId = R.drawable.uxkit_widget__ic_permission_microphone;
        usageItem.titleResId = R.string.uxkit_widget__allow_access_microphone;
        usageItem.contentResId = R.string.uxkit_widget__open_to_record_audio;
        sPermissionsUsagesMap.put(R.string.microphone_permission, usageItem);

        // Storage, camera and phone start as required. Location and microphone start as optional
        // until setIsRequiredPermission changes that.
        sRequiredPermissionsSet = new HashSet<>();
        sRequiredPermissionsSet.add(R.string.storage_permission);
        sRequiredPermissionsSet.add(R.string.camera_permission);
        sRequiredPermissionsSet.add(R.string.phone_permission);
    }

    /**
     * Set by checkPermissionAsync and checkPermissionSync. combinePermissions puts these first,
     * and onRequestPermissionResultSync relies on that order to judge the necessary ones from the
     * leading part of the results.
     */
    private String[] mNecessaryPermissions;
    private String[] mUnnecessaryPermissions;
    /** 异步权限回调 */
    private PermissionResultCallback mResultListenerAsync;
    /** 带标记值的同步权限回调 */
    private PermissionResultWithFlagsCallback mResultListenerSync;

    /** 最旧的权限回调<p>
     * <b>推荐使用 {@link #checkPermissionAsync(String[], String[], PermissionResultCallback)} 或
     * {@link #checkPermissionSync(String[], String[], boolean, PermissionResultWithFlagsCallback)}</b> */
    private LegacyPermissionCallback mResultListener;

    /**
     * Created in onResume while a push tip is needed and hidden on a later resume once it is not.
     */
    protected MatrixTipController matrixPushViewController = null;

    /**
     * Replaces the usage explanation and the deny alert of a permission category.
     *
     * @param mappingStringResId The name string resource of the permission category.
     * @param descriptionResId The string resource used both as usage explanation and as deny alert.
     */
    public static void changePermissionContent(@StringRes int mappingStringResId, @StringRes int descriptionResId) {
        // Static, so the change applies to every activity of this kind. The key must be a category
        // name resource such as R.string.camera_permission, not a permission string.
        sPermissionExplanationsMap.put(mappingStringResId, descriptionResId);
        sPermissionDenyAlert.put(mappingStringResId, descriptionResId);
    }
    /**
     * 用户点击了权限申请Dialog
     */
    private void clickPermissionDialog(String... permissions) {
        int code;
        // The code must match what onRequestPermissionsResult compares against: first the sync
        // callback's hash code, then the async one, and the group bits only when neither callback
        // is set.
        if (mResultListenerSync != null) {
            code = getRequestCode(mResultListenerSync);
        } else if (mResultListenerAsync != null) {
            code = getRequestCode(mResultListenerAsync);
        } else {
            code = getRequestCode(permissions);
        }
        try {
            // Permissions are marked as requested only after requestPermissions returns. If it
            // throws, the error is printed and nothing is marked.
            ActivityCompat.requestPermissions(this, permissions, code);
            markPermissionRequested(permissions);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * 合并必要权限与非必要权限，其中一个为空时返回另一个。
     */
    private String[] combinePermissions(@Nullable String[] necessaryPermissions,
            @Nullable String[] unnecessaryPermissions) {
        // The necessary permissions come first, then the unnecessary ones: {CAMERA} and
        // {ACCESS_FINE_LOCATION} give {CAMERA, ACCESS_FINE_LOCATION}. The result is null only when
        // both inputs are null.
        if(necessaryPermissions != null && unnecessaryPermissions != null) {
            necessaryPermissions = ArrayMergeUtils.concat(necessaryPermissions, unnecessaryPermissions);
        } else if(unnecessaryPermissions != null) {
            necessaryPermissions = unnecessaryPermissions;
        }
        return necessaryPermissions;
    }
    @NonNull
    private String[] filterPermanentlyRejectedOptionalPermissions(@NonNull String... permissions) {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            // No rationale from the system together with an earlier recorded request means the
            // system will not prompt for this permission again. A permission never requested also
            // has no rationale, which is why the record is needed.
            boolean permanentlyRejected = !ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && isPermissionRequestedEver(permission);
            if (isRequiredPermission(permission) && !permanentlyRejected) {
                list.add(permission);
            }
        }
        // Every permission added by the first loop also passes this test, so the result is
        // non-empty exactly when at least one permission can still be prompted. Callers only test
        // whether the result is empty.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) || !isPermissionRequestedEver(permission)) {
                list.add(permission);
            }
        }
        return list.toArray(new String[list.size()]);
    }
    /**
     * 关闭生命周期之上的华为 OS 的手势检测器内存泄漏
     * 应该在 onDestroy 中调用此方法
     */
    private void fixHuaWeiMemoryLeak() {
        try {
            // Everything goes through reflection. On a system without this class or these fields,
            // the Throwable is swallowed and nothing changes.
            Class gestureBoostManagerClass = Class.forName("android.gestureboost.GestureBoostManager");
            Field declaredField = gestureBoostManagerClass.getDeclaredField("sGestureBoostManager");
            declaredField.setAccessible(true);
            Object sGestureBoostManager = declaredField.get(gestureBoostManagerClass);
            Field mContext = gestureBoostManagerClass.getDeclaredField("mContext");
            mContext.setAccessible(true);
            // The shared context is cleared only when it points at this activity, so a reference
            // held by another activity is left alone.
            if (mContext.get(sGestureBoostManager) == this) {
                mContext.set(sGestureBoostManager, null);
            }
        } catch (Throwable t) {
            // ignored
        }
    }
    private static void fixInputMethodManagerLeak(Context destContext) {
        if (destContext == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Each field has its own try block, so a field missing on one platform version does not
        // stop the others from being checked.
        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView", "mLastSrvView"};
        Field f;
        Object obj_get;
        for (String param : arr) {
            try {
                f = imm.getClass().getDeclaredField(param);
                if (!f.isAccessible()){
                    f.setAccessible(true);
                }
                obj_get = f.get(imm);
                if (obj_get != null && obj_get instanceof View) {
                    View v_get =  (View) obj_get;
                    // The view's owning activity is found through its root content view. A context
                    // that is not an Activity throws ClassCastException, which the catch below
                    // absorbs.
                    Activity activity = (Activity) v_get.getRootView().findViewById(android.R.id.content).getContext();
                    if (activity == destContext) {
                        f.set(imm, null);
                    }
                }
            } catch (Throwable t) {
                // ignored
            }
        }
    }
    private Dialog getDefaultPermissionDenyAlertDialog(String... permissions) {
        // The dialog closes the activity when the legacy callback asks to handle denial, or when a
        // sync request was made with auto finish.
        boolean shouldFinish = mResultListener != null && mResultListener.shouldHandleDenied();
        return getDefaultPermissionDenyAlertDialog(shouldFinish | (mResultListenerSync != null && mAutoFinishIfAnyNecessaryDenied), permissions);
    }
    /**
     * 根据申请的权限组集合，将 {@link #sPermissionMap} 中对应的请求码按位或合成
     *
     * <p> 权限申请的结果通过返回码来判断
     *
     * @return 返回码，每个 bit 的位置 0,1 来标示不同类型的权限申请
     */
    private static int getRequestCode(String[] permissions) {
        // Each permission contributes its group bit: {CAMERA, ACCESS_FINE_LOCATION,
        // ACCESS_COARSE_LOCATION} gives 2 | 4 | 4 = 6. A permission missing from sPermissionMap
        // makes the unboxing throw NullPointerException.
        int code = 0;
        for (String permission : permissions) {
            code |= sPermissionMap.get(permission).intValue();
        }

        return code;
    }

    private static boolean hasPermissionsUsagesExplanations(String... permissions) {
        // Returns true once any permission's category has an explanation: {READ_SMS, CAMERA} is
        // true because of camera, while {READ_SMS} alone is false.
        for (String permission : permissions) {
            Integer nameResId = sPermissionNameMap.get(permission);
            if (nameResId != null && sPermissionExplanationsMap.get(nameResId) > 0) {
                return true;
            }
        }
        return false;
    }
    public static boolean hasRequiredPermissions(String[] permissions) {
        // True if any one permission is required. An empty array gives false.
        for (String permission : permissions) {
            if (isRequiredPermission(permission)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 在{@link #onResume()}中被调用，如果{@link AppConfigDialog}的开关打开，则在空闲时创建摇一摇检测。
     *
     * <p>当用户摇晃设备时，打开{@link AppConfigDialog}
     */
    private void initAppConfigDialog() {
        // When the override switch is off, no detector is created or registered.
        if (!AppConfigDialog.configOverrideEnabled)
            return;
        if (mSensorHelper == null) {
            // The detector is built on the first idle pass instead of during onResume. Returning
            // false removes this handler after one run, and clearing the field keeps onDestroy
            // from removing it again.
            idleHandler = new MessageQueue.IdleHandler() {
                @Override public boolean queueIdle() {
                    mSensorHelper = new ShakeDetector(PermissionCompatActivity.this);
                    mSensorHelper.setListener(new ShakeDetector.MotionListener() {
                        @Override public void onOrientation(double pitch, double roll, double yaw) {

                        }
                        @Override public void onShake() {
                            AppConfigDialog.startActivity(PermissionCompatActivity.this);
                        }
                    });
                    idleHandler = null;
                    return false;
                }
            };
            Looper.myQueue().addIdleHandler(idleHandler);
        } else
            mSensorHelper.register();
    }
    private boolean isPermissionRequestedEver(@NonNull String permission) {
        // A missing entry reads as false, meaning the permission was never requested from this
        // install's preferences.
        return PrefsHelper.getBoolean(PERMISSION_TABLE, permission, false);
    }
    public static boolean isRequiredPermission(String aPermission) {
        // A permission with no category gives a null key, which the set does not contain, so
        // unknown permissions count as not required.
        return sRequiredPermissionsSet.contains(sPermissionNameMap.get(aPermission));
    }
    private void markPermissionRequested(@NonNull String... permissions) {
        for (String permission : permissions) {
            // Entries are only ever set to true in this class, so a permission stays marked once
            // requested.
            PrefsHelper.putBoolean(PERMISSION_TABLE, permission, true);
        }
    }
    /**
     * 新版权限申请通过的回调
     *
     * @param permissions 申请的权限
     */
    private void onAllAsyncGranted(String[] permissions) {
        int[] grantResults = new int[permissions.length];
        // PERMISSION_GRANTED is 0, so the array is all zeros. The callback is cleared afterwards
        // so this request is reported once.
        Arrays.fill(grantResults, PERMISSION_GRANTED);
        mResultListenerAsync.onRequestPermissionsResult(permissions, grantResults);
        mResultListenerAsync = null;
    }
    /**
     * 新版权限申请通过的回调
     *
     * @param permissions 申请的权限
     */
    private void onAllSyncGranted(String[] permissions) {
        int[] grantResults = new int[permissions.length];
        Arrays.fill(grantResults, PERMISSION_GRANTED);
        // Both the all granted flag and the necessary granted flag are true, because nothing was
        // missing.
        mResultListenerSync.onRequestPermissionsResultWithFlags(permissions, grantResults, true, true);
        mResultListenerSync = null;
    }
    private void onRequestPermissionResultSync(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // Requires permissions and grantResults in combined order with the necessary ones first.
        // onRequestPermissionsResult and onResume rebuild that order before calling here.
        int[] fullChecklist = new int[permissions.length];
        // 全部为0：PERMISSION_GRANTED
        Arrays.fill(fullChecklist, PERMISSION_GRANTED);
        boolean isAllGranted = Arrays.equals(grantResults, fullChecklist);
        // 必要权限排在最前面，只比较这一段
        boolean isNecessaryGranted = mNecessaryPermissions == null || mNecessaryPermissions.length == 0 ||
                Arrays.equals(Arrays.copyOfRange(grantResults, 0, mNecessaryPermissions.length),
                        Arrays.copyOfRange(fullChecklist, 0, mNecessaryPermissions.length));
        if (mResultListenerSync != null) {
            mResultListenerSync.onRequestPermissionsResultWithFlags(permissions, grantResults, isAllGranted, isNecessaryGranted);
        }
        // Finishing happens after the callback, so the callback still sees the result before the
        // activity closes.
        if (!isNecessaryGranted && mAutoFinishIfAnyNecessaryDenied) {
            finish();
        }
    }
    /**
     * the legacy handling of the permission request result.
     *
     * @see #checkPermission(String[], LegacyPermissionCallback)
     */
    @Deprecated
    private void onRequestPermissionsResultDeprecated(@NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mResultListener != null) {
            // The legacy callback gets the raw results first, then one of the summary callbacks
            // below, depending on what was denied.
            mResultListener.onPermissionsResult(permissions, grantResults);
        }
        boolean allGranted = true;
        List<String> deniedPermissions = null;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PERMISSION_GRANTED) {
                if (allGranted)
                    allGranted = false;
                if (deniedPermissions == null) {
                    deniedPermissions = new ArrayList<String>();
                }
                deniedPermissions.add(permissions[i]);
            }
        }

        if (!allGranted) {

            int length = deniedPermissions.size();
            String[] refusedPermissions = new String[length];
            deniedPermissions.toArray(refusedPermissions);

            // Set when at least one denied permission can still be prompted, that is, the user has
            // not chosen never to be asked for it.
            boolean tipUser = false;
            // 是否还有可以再次提示用户的权限（用户未选择不再询问）
            for (String permission : deniedPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    tipUser = true;
                    break;
                }
            }

            if (tipUser) {
                // Only the denied permissions that are required are asked again, after the
                // explanation dialog. In this flow the sync and async callbacks are null, so the
                // default dialog requests with the group bit code.
                List<String> requiePermissions = new ArrayList<String>();
                for (String permission : refusedPermissions) {
                    if (sRequiredPermissionsSet.contains(sPermissionNameMap.get(permission))){
                        requiePermissions.add(permission);
                    }
                }

                if (requiePermissions.size() > 0) {
                    String[] requiredPermissions = new String[requiePermissions.size()];
                    requiePermissions.toArray(requiredPermissions);
                    Dialog dialog = specifyCustomPermissionUsageExplanationsDialog(() -> {
                        ActivityCompat.requestPermissions(PermissionCompatActivity.this, requiredPermissions, getRequestCode(requiredPermissions));
                        markPermissionRequested(requiredPermissions);
                    }, requiredPermissions);
                    if (dialog == null) {
                        dialog = getDefaultPermissionUsageExplanationsDialog(requiredPermissions);
                    }
                    if (dialog != null) {
                        dialog.show();
                    }
                } else if (mResultListener != null) {
                    mResultListener.onAllRequiredPermissionsGranted(refusedPermissions);
                    mResultListener = null;
                }
            } else if (mResultListener != null) {
                // Nothing can be prompted again. Without required permissions this counts as
                // success. Otherwise a true answer from onPermissionDenied shows the settings
                // dialog, while false keeps the callback.
                if (!hasRequiredPermissions(refusedPermissions)) {
                    mResultListener.onAllRequiredPermissionsGranted(refusedPermissions);
                } else if (mResultListener.onPermissionDenied(refusedPermissions)) {
                    showRedirectToSettingDialogIfNeed(refusedPermissions);
                    mResultListener = null;

                }
            }
        } else if (mResultListener != null) {
            // Every result was granted, so the callback is told and dropped.
            mResultListener.onAllGranted(permissions);
            mResultListener = null;
        }
    }
    /**
     * go to settings for permission.
     */
    public static void openAppSetting(Activity activity) {
        // Opens this app's detail page in system settings. FLAG_ACTIVITY_NEW_TASK starts it in its
        // own task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void setIsRequiredPermission(String permission, boolean required) {
        // The flag is set on the whole category: making ACCESS_FINE_LOCATION required also makes
        // ACCESS_COARSE_LOCATION required, because both map to location_permission. Permissions
        // with no category are ignored.
        Integer reasonId = sPermissionNameMap.get(permission);
        if (reasonId != null && reasonId != 0) {
            Integer reasonResId = reasonId;
            if (required) {
                if (!sRequiredPermissionsSet.contains(reasonResId)) {
                    sRequiredPermissionsSet.add(reasonResId);
                }
            } else if (sRequiredPermissionsSet.contains(reasonResId)) {
                sRequiredPermissionsSet.remove(reasonResId);
            }
        }
    }

    private void showRedirectToSettingDialogIfNeed(@NonNull String[] permissions) {
        // At most one dialog is shown, and it lists every given permission as soon as one of them
        // is required.
        for (String s : permissions) {
            if (isRequiredPermission(s)) {
                Dialog dialog = getDefaultPermissionDenyAlertDialog(permissions);
                if (dialog != null) {
                    dialog.show();
                }
                break;
            }
        }
    }
    /**
     * Check permission.
     *
     * <p><b>推荐使用 {@link #checkPermissionAsync(String[], String[], PermissionResultCallback)} 或
     * {@link #checkPermissionSync(String[], String[], boolean, PermissionResultWithFlagsCallback)}</b>
     */
    @Deprecated
    public void checkPermission(@NonNull String[] permissions, @NonNull LegacyPermissionCallback callback) {
        // Clearing the other two callbacks makes onRequestPermissionsResult send the result down
        // the legacy path.
        mResultListener = callback;
        mResultListenerSync = null;
        mResultListenerAsync = null;
        // Below Android 6.0 the permissions are granted at install time, so the callback is told
        // at once that all are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] neededPermissions = getNeededPermissions(permissions);
            if (neededPermissions.length == 0) {
                // native already got the permissions, so user won't get any prompt to open authority page.
                // just give back callback to  notify.
                mResultListener.onAllGranted(permissions);
                mResultListener = null;
                return;
            }
            // No category here has an explanation, so the system prompt is shown directly without
            // a dialog.
            if (!hasPermissionsUsagesExplanations(neededPermissions)) {
                ActivityCompat.requestPermissions(this, neededPermissions, getRequestCode(neededPermissions));
                markPermissionRequested(neededPermissions);
                return;
            }
            // If any permission can still be prompted, a custom dialog is used if a subclass
            // supplies one, otherwise the default; the dialog starts the request.
            String[] optionalPermissions = filterPermanentlyRejectedOptionalPermissions(neededPermissions);
            if (optionalPermissions.length > 0) {
                Dialog dialog = specifyCustomPermissionUsageExplanationsDialog(() -> {
                    ActivityCompat.requestPermissions(PermissionCompatActivity.this, neededPermissions, getRequestCode(neededPermissions));
                    markPermissionRequested(neededPermissions);
                }, neededPermissions);
                if (dialog == null) {
                    dialog = getDefaultPermissionUsageExplanationsDialog(neededPermissions);
                }
                if (dialog != null){
                    dialog.show();
                }
            } else if (mResultListener != null) {
                // Every missing permission is blocked from prompting. This follows the same rules
                // as the legacy result handling when nothing can be asked again.
                if (!hasRequiredPermissions(neededPermissions)) {
                    mResultListener.onAllRequiredPermissionsGranted(neededPermissions);
                } else {
                    boolean needRedirectToSettings = mResultListener.onPermissionDenied(neededPermissions);
                    if (needRedirectToSettings) {
                        showRedirectToSettingDialogIfNeed(neededPermissions);
                        mResultListener = null;
                    }
                }
            }
            return;
        }
        // native already got the permissions, so user won't get any prompt to open authority page.
        // just give back callback to  notify.
        mResultListener.onAllGranted(permissions);
        mResultListener = null;
    }
    public void checkPermissionAsync(@Nullable String[] necessaryPermissions, @Nullable String[] unnecessaryPermissions, @NonNull PermissionResultCallback callback) {
        Objects.requireNonNull(callback);
        // Throws NullPointerException when both arrays are null, so at least one must be given.
        if (necessaryPermissions == null) unnecessaryPermissions.getClass();
        mResultListener = null;
        mResultListenerSync = null;
        mResultListenerAsync = callback;
        mNecessaryPermissions = necessaryPermissions;
        mUnnecessaryPermissions = unnecessaryPermissions;
        String[] permissions = combinePermissions(necessaryPermissions, unnecessaryPermissions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] neededPermissions = getNeededPermissions(permissions);
            if (neededPermissions.length == 0) {
                // native already got the permissions, so user won't get any prompt to open authority page.
                // just give back callback to  notify.
                onAllAsyncGranted(permissions);
                return;
            }

            // Permissions already held are reported right away with PERMISSION_GRANTED. The
            // callback may therefore be called twice: once here and once when the system answers
            // for the rest.
            List<String> neededPermissionList = Arrays.asList(neededPermissions);
            mGrantedPermissionList = new ArrayList<>(Arrays.asList(permissions));
            mGrantedPermissionList.removeAll(neededPermissionList);
            if (!mGrantedPermissionList.isEmpty()) {
                int[] grantResults = new int[mGrantedPermissionList.size()];
                Arrays.fill(grantResults, 0);
                callback.onRequestPermissionsResult(mGrantedPermissionList.toArray(new String[0]), grantResults);
            }

            if (!hasPermissionsUsagesExplanations(neededPermissions)) {
                // The request code is the callback's hash code, which onRequestPermissionsResult
                // uses to route the answer back to this callback.
                ActivityCompat.requestPermissions(this, neededPermissions, getRequestCode(mResultListenerAsync));
                markPermissionRequested(neededPermissions);
                return;
            }
            // One runnable serves the custom dialog, the default dialog path and the direct
            // request below, so all of them request the same permissions with the same code.
            Runnable requestRunnable = () -> {
                ActivityCompat.requestPermissions(PermissionCompatActivity.this, neededPermissions, getRequestCode(mResultListenerAsync));
                markPermissionRequested(neededPermissions);
            };
            String[] optionalPermissions = filterPermanentlyRejectedOptionalPermissions(neededPermissions);
            if (optionalPermissions.length > 0) {
                Dialog dialog = specifyCustomPermissionUsageExplanationsDialog(requestRunnable, neededPermissions);
                if (dialog == null) {
                    dialog = getDefaultPermissionUsageExplanationsDialog(neededPermissions);
                }
                if (dialog != null){
                    dialog.show();
                }
            } else if (hasRequiredPermissions(neededPermissions)) {
                showRedirectToSettingDialogIfNeed(neededPermissions);
            } else {
                // Every blocked permission is optional, so the request is still made and the
                // system's answer reaches the callback through onRequestPermissionsResult.
                requestRunnable.run();
            }
            return;
        }
        onAllAsyncGranted(permissions);
    }
    public void checkPermissionSync(@Nullable String[] necessaryPermissions, @Nullable String[] unnecessaryPermissions, boolean autoFinishIfAnyNecessaryDenied, @NonNull PermissionResultWithFlagsCallback callback) {
        Objects.requireNonNull(callback);
        if (necessaryPermissions == null) unnecessaryPermissions.getClass();
        mResultListener = null;
        mResultListenerAsync = null;
        mResultListenerSync = callback;
        mAutoFinishIfAnyNecessaryDenied = autoFinishIfAnyNecessaryDenied;
        mNecessaryPermissions = necessaryPermissions;
        mUnnecessaryPermissions = unnecessaryPermissions;
        // Cleared because the sync flow reports results in full combined order and does not
        // exclude permissions that were held earlier.
        mGrantedPermissionList = null;
        String[] permissions = combinePermissions(necessaryPermissions, unnecessaryPermissions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] neededPermissions = getNeededPermissions(permissions);
            if (neededPermissions.length == 0) {
                // native already got the permissions, so user won't get any prompt to open authority page.
                // just give back callback to  notify.
                onAllSyncGranted(permissions);
                return;
            }
            if (!hasPermissionsUsagesExplanations(neededPermissions)) {
                // Here the whole combined list is requested, so the result array matches it in
                // length and order and onRequestPermissionsResult passes it on unchanged.
                ActivityCompat.requestPermissions(this, permissions, getRequestCode(mResultListenerSync));
                markPermissionRequested(permissions);
                return;
            }
            Runnable requestRunnable = () -> {
                ActivityCompat.requestPermissions(PermissionCompatActivity.this, neededPermissions, getRequestCode(mResultListenerSync));
                markPermissionRequested(neededPermissions);
            };
            String[] optionalPermissions = filterPermanentlyRejectedOptionalPermissions(neededPermissions);
            if (optionalPermissions.length > 0) {
                Dialog dialog = specifyCustomPermissionUsageExplanationsDialog(requestRunnable, neededPermissions);
                if (dialog == null) {
                    dialog = getDefaultPermissionUsageExplanationsDialog(neededPermissions);
                }
                if (dialog != null){
                    dialog.show();
                }
            } else if (hasRequiredPermissions(neededPermissions)) {
                showRedirectToSettingDialogIfNeed(neededPermissions);
            } else {
                requestRunnable.run();
            }
            return;
        }
        onAllSyncGranted(permissions);
    }
    /**
     * The method to specify the usages explanations dialog for required permissions.
     *
     * @param requestPermissionRunnable The request permission runnable. The returned dialog should run it when the
     * user confirms, otherwise the permissions won't be requested.
     *
     * @param permissions The permissions those needs to request.
     *
     * @return The custom dialog, or null to use the default one.
     */
    @Nullable
    protected Dialog specifyCustomPermissionUsageExplanationsDialog(@Nullable Runnable requestPermissionRunnable,
            String... permissions) {
        // Every caller falls back to getDefaultPermissionUsageExplanationsDialog when this returns
        // null.
        return null;
    }
    /**
     * 获取默认的权限申请介绍的Dialog
     * <p>
     * 弹出Dialog用于弹出权限信息展示给用户<p>
     *
     * @param permissions String[] 需要申请的权限
     *
     * @return Dialog
     */
    public Dialog getDefaultPermissionUsageExplanationsDialog(String... permissions) {
        MajorPermissionsUsagesDialog dialog = new MajorPermissionsUsagesDialog(this);
        // Only permissions whose category has a usage item add a row. Calendar, contacts and SMS
        // add nothing.
        for (String permission : permissions) {
            Integer explanationId = sPermissionNameMap.get(permission);
            if (explanationId != null && explanationId != 0) {
                Integer resId = explanationId;
                MajorPermissionsUsagesDialog.PermissionUsageItem item = sPermissionsUsagesMap.get(resId);
                if (item != null) {
                    dialog.addItem(item);
                }
            }
        }

        // Cancelling and confirming both start the request, so dismissing the dialog does not skip
        // the system prompt.
        dialog.setOnCancelListener(dialog1 -> clickPermissionDialog(permissions));
        dialog.setOkClickListener(view -> clickPermissionDialog(permissions));
        return dialog;
    }

    /**
     * 从申请的权限数组中筛选出用户本次未授予权限
     *
     * @param permissions 需要筛选的数组
     *
     * @return 未授予权限的集合
     */
    @NonNull
    public String[] getNeededPermissions(@NonNull String[] permissions) {
        // Keeps the input order: with CAMERA granted and RECORD_AUDIO not, {CAMERA, RECORD_AUDIO}
        // gives {RECORD_AUDIO}.
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        return permissionList.toArray(new String[permissionList.size()]);
    }
    /**
     * 获取提示Dialog
     *
     * @param finish 是否关闭页
     * @param permissions 需要申请的权限
     *
     * @return Dialog
     */
    public Dialog getDefaultPermissionDenyAlertDialog(boolean finish, String... permissions) {
        StringBuilder msg = new StringBuilder();
        // Tracks categories already written, so {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
        // CAMERA} adds the location text once and then the camera text.
        List<Integer> updatedResId = new ArrayList<>();
        for (String permission : permissions) {
            Integer resIdi = sPermissionNameMap.get(permission);
            if (resIdi != null && !updatedResId.contains(resIdi)) {
                int resId = resIdi;
                try {
                    // A category with no deny alert reads as 0, so getString throws
                    // NotFoundException, which is logged while that category is skipped.
                    String denyDescribe = getResources().getString(sPermissionDenyAlert.get(resId));
                    if (!TextUtils.isEmpty(permission)) {
                        msg.append(denyDescribe);
                        updatedResId.add(resIdi);
                    }
                } catch (Resources.NotFoundException e) {
                    Logger2.log(TAG, "字符串资源未找到");
                    e.printStackTrace();
                }
            }
        }

        SecureAlertDialog dialog = new SecureAlertDialog(this);
        dialog.setTitle(R.string.request_permission_title);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.getApplication().getString
                (R.string.request_permission_go_to_setting), (dialog13, which) -> {
            // Setting the flag makes onResume check the permissions again when the user comes back
            // from settings. If finish is true, this activity closes instead and that check does
            // not run for it.
            openAppSetting(PermissionCompatActivity.this);
            mIsWaitingForPermissionGrantedOnResume = true;
            if (finish) {
                finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, BaseApplication.getApplication().getString
                (R.string.request_permission_deny), (dialog12, which) -> {
            if (finish) {
                finish();
            }
        });
        dialog.setOnCancelListener(dialog1 -> {
            if (finish) {
                finish();
            }
        });

        dialog.setMessage(msg.toString());
        return dialog;
    }

    public Activity getSecureContextForUI() {
        // Returns null when ActivityUtils.isInvalid reports the activity unusable, so callers
        // should test for null before showing UI.
        return ActivityUtils.isInvalid(this) ? null : this;
    }
    /**
     * Catches exceptions thrown by the default back handling.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both cleanups run after super.onDestroy and only clear references that point at this
        // activity.
        fixHuaWeiMemoryLeak();
        fixInputMethodManagerLeak(PermissionCompatActivity.this);
        // A pending idle callback is removed so it cannot create a shake detector for a destroyed
        // activity.
        if (idleHandler != null) {
            Looper.myQueue().removeIdleHandler(idleHandler);
            idleHandler = null;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Skip this logic when permissions is empty array.
        if (permissions.length == 0) {
            return;
        }

        // A sync request matches by the sync callback's hash code. Results are always passed on in
        // combined order so the necessary ones stay at the front.
        if (mResultListenerSync != null && requestCode == getRequestCode(mResultListenerSync)) {
            String[] allPermissions = combinePermissions(mNecessaryPermissions, mUnnecessaryPermissions);
            if (allPermissions.length == permissions.length) {
                onRequestPermissionResultSync(permissions, grantResults);
            } else {
                // Permissions left out of this request take their current state: combined {CAMERA,
                // RECORD_AUDIO} with answer {RECORD_AUDIO: -1} becomes {CAMERA:
                // checkSelfPermission result, RECORD_AUDIO: -1}.
                int[] grantResults2 = new int[allPermissions.length];
                List<String> permissions2 = Arrays.asList(permissions);
                for (int i = 0; i < allPermissions.length; i++) {
                    String permission = allPermissions[i];
                    int index = permissions2.indexOf(permission);
                    if (index >= 0) {
                        grantResults2[i] = grantResults[index];
                    } else {
                        grantResults2[i] = ContextCompat.checkSelfPermission(this, permission);
                    }
                }
                onRequestPermissionResultSync(allPermissions, grantResults2);
            }
        } else if (mResultListenerAsync != null && requestCode == getRequestCode(mResultListenerAsync)) {
            // The async callback is not cleared here, so onResume can still report to it after a
            // trip to settings.
            mResultListenerAsync.onRequestPermissionsResult(permissions, grantResults);
        } else {
            // Any other code, including the group bit codes from checkPermission and the legacy
            // dialogs, ends in the legacy handler.
            onRequestPermissionsResultDeprecated(permissions, grantResults);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume: the first time it queues the detector's creation, later it
        // registers the existing detector again.
        initAppConfigDialog();
        if (MeiyanMatrixHelper.isNeedShowPushTip()) {
            if (matrixPushViewController == null) {
                matrixPushViewController = new MatrixTipController(PermissionCompatActivity.this);
                PugLog.recordLevel1("lanlan", "onResume: matrixPushViewController = " + matrixPushViewController);
            }
        } else {
            if (matrixPushViewController != null) {
                matrixPushViewController.hide();
                PugLog.recordLevel1("lanlan", "onResume: hideBackTip = " + matrixPushViewController);
            }
        }


        // The flag is cleared first, so a later resume does not check again unless the settings
        // button is pressed once more.
        if (mIsWaitingForPermissionGrantedOnResume) {
            mIsWaitingForPermissionGrantedOnResume = false;
            String[] permissions = combinePermissions(mNecessaryPermissions, mUnnecessaryPermissions);
            if (permissions != null && permissions.length != 0) {
                // The sync callback gets a fresh check of every permission in combined order,
                // which is the same shape as a system answer.
                if (mResultListenerSync != null) {
                    int[] result = new int[permissions.length];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
                    }
                    onRequestPermissionResultSync(permissions, result);
                } else if (mResultListenerAsync != null) {
                    // Permissions already reported as held when the async request started are left
                    // out. If nothing remains, no callback is made.
                    List<String> permissions2 = new ArrayList<>(Arrays.asList(permissions));
                    permissions2.removeAll(mGrantedPermissionList);
                    if (permissions2.size() == 0) {
                        return;
                    }

                    permissions = permissions2.toArray(new String[0]);
                    int[] result = new int[permissions2.size()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
                    }
                    mResultListenerAsync.onRequestPermissionsResult(permissions, result);
                }
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the register call in initAppConfigDialog, so the detector only listens
        // between resume and stop.
        if (mSensorHelper != null) {
            mSensorHelper.unregister();
        }
    }
    /**
     * Run the passed runnable on the UI thread if the activity can still show UI.
     *
     * @see #getSecureContextForUI
     * @see Activity#runOnUiThread(Runnable)
     */
    public void securelyRunOnUiThread(Runnable runnable) {
        Activity activity = getSecureContextForUI();
        // The runnable is dropped without running when the activity can no longer show UI.
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
    /**
     * the toast which show on the top of center.
     *
     * @param msg message's content.
     */
    public void showCenterToast(String msg) {
        // The application context is used, so the toast does not depend on this activity still
        // being alive.
        ToastUtil.showToastWithContext(BaseApplication.getApplication(), msg);
    }

    /** 以回调对象 hashCode 的低 16 位作为请求码 */
    private int getRequestCode(Object listener) {
        // Keeps only the low 16 bits, so the code stays within 0 to 65535: a hash code of
        // 0x12345678 gives 0x5678, which is 22136.
        return listener.hashCode() & 0xffff;
    }
}
