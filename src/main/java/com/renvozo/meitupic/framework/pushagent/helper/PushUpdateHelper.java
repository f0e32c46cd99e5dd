/*
 * Fetches server update info, decides whether to show an update prompt, and routes the user's
 * choice to a download, the app market or a channel-specific path. requestUpdateData reads the
 * "update_data" object, parses it into UpdateData and passes it to the static listener only when
 * its version is above the installed one; any other outcome yields an error code. createPushDialog
 * shows either a native alert (popType 0) or a webview dialog (popType 1). When restricted, it
 * records the shown id in SharedPreferences "update" so an unforced prompt is not repeated.
 * handleUpdate starts the same download or market path directly, without a dialog.
 */
package com.renvozo.meitupic.framework.pushagent.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.renvozo.framework.R;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.meitupic.framework.web.AbsOperateWebviewActivity;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.pushagent.bean.QQDownloaderMeituApkInfo;
import com.renvozo.pushagent.bean.UpdateData;

import app.util3.AppTools;
import app.util3.FileUtils;
import download.DownloadHelper2;
import clickutil.RapidActionGuard;
import utils.NetworkUtils;
import request.UpdateRequestBuilder;
import storage.StorageUtil;
import toast.ToastUtil;
import webview.fragment.UpdateCallback;

import org.json.JSONObject;

/**
 * 推动更新相关操作
 */
public class PushUpdateHelper {

    private static final String TAG = "q";

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile PushUpdateHelper instance;
    /**
     * Shared by all callers and read when a response arrives, so whichever listener was set last
     * receives the result.
     */
    private static PushUpdateListener listener;

    /**
     * Only cleared by reset.
     */
    private UpdateData updateData;

    private PushUpdateHelper() {
    }

    /**
     * 删除本地缓存的 pushdata。
     */
    public static void deleteCachedUpdateData(Context context) {
        FileUtils.deleteFile(getUpdateDataPath(context));
    }

    /**
     * 处理更新
     */
    public static void handleUpdate(UpdateData data, @NonNull Activity context) {
        // Null data is ignored. Only popType 0 with a non-empty url leads to any action below.
        if (data == null) return;

        // 存储版本信息
        if (!TextUtils.isEmpty(data.version)) {
            // version must be a decimal integer string. saveMaxVersionCode writes nothing when
            // AppConfig.isNotRestricted() is true.
            saveMaxVersionCode(BaseApplication.getApplication(), Integer.parseInt(data.version));
        }

        if (data.popType == 0 && !TextUtils.isEmpty(data.url)) {
            // The offline toast appears only for http/https URLs; other URL kinds still go on to
            // the market or download branch while offline.
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication()) && URLUtil.isNetworkUrl(data.url)) {
                ToastUtil.showResToast(R.string.material_center_feedback_error_network);
            } else if (AppConfig.isAppMarketPreferred()) {
                // 跳转应用市场详情页面
                try {
                    String packageName = context.getPackageName();
                    if (!TextUtils.isEmpty(packageName)) {
                        // Opens the market page for this app's own package. Any exception from it
                        // is only printed, so the caller sees no error.
                        AppTools.openInMarket(context, packageName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 常规下载更新
                DownloadHelper2.startDownload(context, data.url, false, false, null);
            }
        }
    }

    public static PushUpdateHelper getInstance() {
        // The first unlocked check skips synchronization once the instance exists; the second
        // check inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (PushUpdateHelper.class) {
                if (instance == null) {
                    instance = new PushUpdateHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 获取更新信息缓存路径
     */
    private static String getUpdateDataPath(Context context) {
        // Cache file "updateData" under the directory from StorageUtil.getDataDirPath;
        // deleteCachedUpdateData removes this same path.
        return StorageUtil.getDataDirPath(context) + "/updateData";
    }

    /**
     * 解析更新信息
     *
     * @param json json字符串
     */
    private static UpdateData parseUpdateData(String json) {
        // Returns null both for empty input and for a Gson failure, which is only logged, so
        // callers treat null as "no usable data".
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        UpdateData pushData = null;
        try {
            pushData = GsonHolder.get().fromJson(json, UpdateData.class);
        } catch (Exception e) {
            PugLog.recordLevel4(TAG, "json parse error");
            e.printStackTrace();
        }

        return pushData;
    }

    /**
     * 是否推动过更新（更新id）
     */
    private static boolean isPushedUpdate(Context context, UpdateData data) {
        boolean result = false;
        if (context != null && data != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("update", 0);
            // The stored value is a concatenation of bracketed ids, e.g. "[4][34]", as written by
            // recordThisPush.
            String datatIds = sharedPreferences.getString("pushed_update_data_id_key", null);
            PugLog.recordLevel1(TAG, "has pushed data:" + datatIds);
            // Null context, null data or nothing stored all give false, so the prompt is not
            // suppressed.
            if (!TextUtils.isEmpty(datatIds)) {
                // 以 [id] 形式匹配，避免 [4] 误匹配 [34]。
                result = datatIds.contains("[" + data.id + "]");
            }
        }
        return result;
    }

    /**
     * 创建并显示推动更新 Dialog。
     */
    public static Dialog createPushDialog(Context context, final UpdateData data, final UpdateCallback callback, boolean checkPushedVersionCode) {
        if (data == null) {
            PugLog.recordLevel4(TAG, "when create PushDialog, pushData is empty!");
            return null;
        }

        // Suppression applies only when restricted, and only for an unforced update whose id is
        // already recorded and when the caller asks for the check. Example: id 4 is stored,
        // isForceUpdate is false and checkPushedVersionCode is true, so null is returned and no
        // dialog appears.
        if (!AppConfig.isNotRestricted()) {
            if (!data.isForceUpdate && isPushedUpdate(context, data) && checkPushedVersionCode) {
                return null;// 不弹框
            }
        }

        Dialog dialog = null;
        if (data.popType == 0) {
            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(context);
            // Urgent updates have no close button, no cancel button, and cannot be cancelled by
            // back or by touching outside, so the user can only confirm.
            builder.setShowCloseButton(!data.isUrgent);
            builder.setTitle(data.title);
            builder.setMessage(data.content);

            if (data.isUrgent) {
                builder.setCancelable(false);
                builder.setCanceledOnTouchOutside(false);
            } else {
                builder.setNegativeButton(R.string.meitu_cancel, PushUpdateHelper::cancelDialog);
            }

            // An empty version becomes 0. That value reaches onUpdateConfirmed and the
            // diff-download attempt.
            final int versionCode = TextUtils.isEmpty(data.version) ? 0 : Integer.parseInt(data.version);
            builder.setPositiveButton(context.getString(R.string.meitu_app_update_right_now), (dialog1, which) -> onUpdateConfirmed(data, callback, context, versionCode, dialog1, which));

            dialog = builder.create();
            dialog.show();
        } else if (data.popType == 1) {
            // popType 1 needs the webview activity as context; otherwise, and for any other
            // popType, dialog stays null and nothing is recorded.
            if (!(context instanceof AbsOperateWebviewActivity)) {
                PugLog.recordLevel4(TAG, "Context is not a instance of AbsOperateWebviewActivity!");
            } else {
                AbsOperateWebviewActivity absact = (AbsOperateWebviewActivity) context;
                // Confirming the webview dialog only reports "updateyes"; the dismiss callback
                // does nothing.
                dialog = absact.showOperateDialogForUrl(data.popUrl, () -> reportUpdateYes(data), PushUpdateHelper::onDialogDismissed, true);
            }
        }

        if (dialog != null) {
            // For either dialog type, a cancel (cancel button, back, outside touch) reports
            // "updateno".
            dialog.setOnCancelListener(dialog12 -> reportUpdateNo(data, dialog12));

            // 记录本次推送的信息
            if (!data.isForceUpdate && !AppConfig.isNotRestricted()) {
                // Runs only after a dialog was actually created. Forced updates are never
                // recorded, so they keep showing on every call.
                recordThisPush(BaseApplication.getApplication(), data);
                if (!TextUtils.isEmpty(data.version)) {
                    saveMaxVersionCode(context, Integer.parseInt(data.version));
                }
            }
        }

        return dialog;
    }

    /**
     * 取消对话框
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        // cancel rather than dismiss, so the cancel listener set in createPushDialog fires and
        // reports "updateno".
        dialog.cancel();
    }

    /**
     * 对话框关闭时无需处理
     */
    private static void onDialogDismissed(DialogInterface dialog) {

    }

    /**
     * 确认更新
     */
    private static void onUpdateConfirmed(UpdateData data, UpdateCallback callback, Context context, int versionCode, DialogInterface dialog, int which) {
        PugLog.recordLevel1(TAG, "onclick ok");

        // A rapid repeat tap returns before reporting or starting another download.
        if (RapidActionGuard.isRapidTap()) return;

        // The event and callback fire before the url is checked, so they happen even when no
        // download follows.
        EventReporter.onEvent("updateyes", "ID", String.valueOf(data.id));
        if (callback != null) {
            callback.onConfirm();
        }
        if (!TextUtils.isEmpty(data.url)) {
            // Offline with an http/https URL: toast and return, leaving the dialog open so the
            // user can retry.
            if (!NetworkUtils.isNetworkAvailable(context) && URLUtil.isNetworkUrl(data.url)) {
                ToastUtil.showResToast(R.string.feedback_error_network);
                return;
            } else {
                if (AppConfig.isAppMarketPreferred()) {
                    // 跳转应用市场详情页面
                    try {
                        String packageName = context.getPackageName();
                        if (!TextUtils.isEmpty(packageName)) {
                            AppTools.openInMarket(context, packageName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (AppConfig.isQQChannel()) {
                    // 省流量更新方式
                    if (!QQDownloaderMeituApkInfo.tryDiffDownloadApkAndInstall(context, versionCode, true)) {
                        // 省流量更新未执行，走常规方式
                        if (AppConfig.isDebugToastEnabled()) {
                            ToastUtil.showShortToast("省流量未执行, 目标版本号: " + versionCode + " 走回常规更新");
                        }
                        // The diff download reported it did not run, so the full APK is downloaded
                        // with its md5, unlike handleUpdate, which passes null.
                        DownloadHelper2.startDownload(context, data.url, false, false, data.md5);
                    } else {
                        if (AppConfig.isDebugToastEnabled()) {
                            ToastUtil.showShortToast("省流量更新: 目标版本号: " + versionCode);
                        }
                    }
                } else if (AppConfig.isVivoChannel() && data.hasVivoUpdate() && AppTools.openVivoAppStore(context)) {
                    // VIVO 自升级，此处不处理
                } else {
                    // 常规更新方式
                    if (AppConfig.isDebugToastEnabled()) {
                        ToastUtil.showShortToast("常规更新，目标版本号: " + versionCode);
                    }
                    // Also reached for the Vivo channel when there is no Vivo update or
                    // openVivoAppStore returns false.
                    DownloadHelper2.startDownload(context, data.url, false, false, data.md5);
                }
            }

            // 紧急更新时保持对话框显示
            if (!data.isUrgent) {
                // dismiss does not trigger the cancel listener, so a confirmed update is not also
                // reported as "updateno". An urgent dialog stays up.
                dialog.dismiss();
            }
        } else {
            // With an empty url the dialog is left open, whether urgent or not.
            PugLog.recordLevel4(TAG, "updateData.url is empty!!");
        }
    }

    /**
     * 更新yes 埋点
     */
    private static void reportUpdateYes(UpdateData data) {
        // Used only as the confirm action of the webview dialog; the native dialog reports the
        // same event in onUpdateConfirmed.
        EventReporter.onEvent("updateyes", "ID", String.valueOf(data.id));
    }

    /**
     * 更新no 埋点
     */
    private static void reportUpdateNo(UpdateData data, DialogInterface dialog) {
        EventReporter.onEvent("updateno", "ID", String.valueOf(data.id));
    }

    /**
     * 记录已推送过的push数据（id）。
     * pushed_update_data_id_key 以 "[id]" 方式存储，方便之后根据 id 对比。
     */
    private static void recordThisPush(Context context, UpdateData data) {
        // Ids of zero or below are never stored, so isPushedUpdate cannot match them and such
        // prompts are never suppressed.
        if (context != null && data != null && data.id > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("update", 0);
            String datatIds = sharedPreferences.getString("pushed_update_data_id_key", "");
            // Appends to existing ids, e.g. "[4]" plus id 34 gives "[4][34]". apply writes
            // asynchronously.
            datatIds += "[" + data.id + "]";
            sharedPreferences.edit().putString("pushed_update_data_id_key", datatIds).apply();
            PugLog.recordLevel1(TAG, "recordThisPush [" + data.id + "]");
        }
    }

    public static void setPushListener(PushUpdateListener listener) {
        PushUpdateHelper.listener = listener;
    }

    private static void saveMaxVersionCode(Context context, int versionCode) {
        if (!AppConfig.isNotRestricted()) {
            // Writes the given value under "maxversioncode" in prefs "push", replacing the
            // previous value; nothing is written when unrestricted.
            SharedPreferences sharedPreferences = context.getSharedPreferences("push", 0);
            sharedPreferences.edit().putInt("maxversioncode", versionCode).apply();
        }
    }

    /**
     * Synchronized on the singleton, so it does not interleave with other synchronized instance
     * methods.
     */
    public synchronized void reset() {
        updateData = null;
    }

    /**
     * 请求更新信息，服务端版本号大于当前版本时回调监听。
     */
    public void requestUpdateData() {
        HttpRequest2 request = UpdateRequestBuilder.createRequest();
        HttpClient.getInstance().requestAsync(request, new BaseResponseCallback<String>() {
            @Override
            public void handleResponseFailure(ResponseBean responseBean) {
                super.handleResponseFailure(responseBean);
                if (listener != null) {
                    // 199 marks a failed request; 105 below marks every successful response that
                    // yields no newer update.
                    listener.onPushError(199);
                }
            }

            @Override
            public void handleResponseSuccess(String data, boolean isCache) {
                super.handleResponseSuccess(data, isCache);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // The update object must sit under the top-level key "update_data"; if it is
                    // missing, control falls through to error 105.
                    jsonObject = jsonObject.optJSONObject("update_data");
                    if (jsonObject != null) {
                        UpdateData pushData = parseUpdateData(jsonObject.toString());
                        if (pushData != null) {
                            if (listener != null) {
                                // Example: server version "9100" and installed 9000 gives the
                                // callback and an early return; "9000" gives 105. A null or
                                // non-numeric version throws, is caught, and also gives 105.
                                if (Integer.parseInt(pushData.version) > AppConfig.getInstance().getVersionCode()) {
                                    listener.onUpdateDataReceived(pushData);
                                    return;// 仅当服务端版本号较大时回调
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Without a listener, the result of the request is dropped silently.
                if (listener != null) {
                    listener.onPushError(105);
                }
            }

            @Override
            protected boolean isNeedErrorHandling() {
                return false;
            }
        });
    }

    /**
     * A request delivers either the update data or an error code to this listener.
     */
    public interface PushUpdateListener {
        void onUpdateDataReceived(UpdateData pushData);

        void onPushError(int errorCode);
    }
}
