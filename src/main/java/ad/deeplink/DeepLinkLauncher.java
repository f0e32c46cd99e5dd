/*
 * Routes a Uri to whatever should handle it. handleUri checks, in order, for an empty uri, a
 * scheme accepted by SchemeUtils.isMeituScheme (passed to MTSchemeTransfer), and a whitelist entry
 * (passed to the whitelist handler). Otherwise it either opens the uri at once as an ACTION_VIEW
 * intent or first shows a countdown dialog or toast chosen by ContentType. The confirm action of
 * every prompt opens the uri with failure feedback on, while the direct paths turn it off. The
 * callback hears onUriAdded when the uri is handled, onUriChanged when opening fails and
 * onUriRemoved when the dialog is cancelled.
 */
package ad.deeplink;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.immersive.ad.R;
import com.renvozo.immersive.ad.util.AdLogger;
import com.renvozo.immersive.ad.util.HideStatusRunnable;
import com.renvozo.immersive.ad.util.SchemeUtils;
import utils.ToastUtils;
import com.renvozo.mtcpweb.constants.ContentType;
import com.renvozo.schemetransfer.MTSchemeTransfer;

import app.uri.UriCallback;

import scheme.AppWhiteListManager;
import scheme.DetailLayoutListener;

import prompt.CameraSettings;
import prompt.ProfileBackgroundManager;

/**
 * scheme 路由
 */
public class DeepLinkLauncher {

    /**
     * The action handed to the ProfileBackgroundManager prompt opens the uri with failure feedback
     * on. The third setup argument is passed as false.
     */
    private static void showCountDownToast(Context context, Uri uri, ContentType contentType, int count, UriCallback callback) {
        ProfileBackgroundManager dialog = new ProfileBackgroundManager(context);
        dialog.setup(contentType, count,
                false, () -> openDeepLinkWithFeedback(context, uri, callback));
        dialog.show();
    }

    /**
     * The positive button opens the uri with feedback on, and the negative button only reports
     * onUriRemoved. For DialogCountDown the negative text is null.
     */
    private static void showCountDownDialog(Context context, Uri uri, String ok, String cancel, int count, UriCallback callback) {
        new CameraSettings.Builder(context)
                .setMessage(context.getResources().getString(R.string.imad_dialog_message_tip,
                        HideStatusRunnable.show(context)))
                .setPositiveText(ok)
                .setNegativeText(cancel)
                .setCancelable(false)
                .setPositiveListener(view -> openDeepLinkFromDialog(context, uri, callback, view))
                .setNegativeListener(view -> onDialogCancel(callback, uri, view))
                .setCountDown(count)
                .create()
                .show();
    }

    private static void openDeepLinkWithFeedback(Context context, Uri uri, UriCallback callback) {
        final boolean feedback = true;
        openThirdPartyApp(context, uri, callback, feedback);
    }

    /**
     * The unused View parameter lets this method serve as the dialog's positive click listener,
     * and it behaves exactly like openDeepLinkWithFeedback.
     */
    private static void openDeepLinkFromDialog(Context context, Uri uri, UriCallback callback,
                                               @SuppressWarnings("unused") View view) {
        final boolean feedback = true;
        openThirdPartyApp(context, uri, callback, feedback);

    }

    /**
     * 跳转第三方app
     *
     * @param context  上下文
     * @param uri      目标uri
     * @param callback uri回调
     * @param feedback 失败时是否提示
     */
    public static void openThirdPartyApp(@NonNull Context context, @NonNull Uri uri,
                                         UriCallback callback, boolean feedback) {
        AdLogger.log("DeepLinkLauncher", "openOtherAppsByDeepLink: ---- " + uri.toString());
        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
        // The uri is recorded before it is checked, so failed and unresolvable attempts are
        // recorded too.
        DetailLayoutListener.getInstance().record(uri);

        // When this check is false, no start is attempted, and the method takes the same failure
        // path as a thrown exception: a toast if feedback is on, then onUriChanged.
        if (HideStatusRunnable.show(context, deepLinkIntent)) {
            AdLogger.log("DeepLinkLauncher", "isInstalledApp: " + uri.toString());
            try {
                // Both branches end with an Application context and FLAG_ACTIVITY_NEW_TASK.
                // Starting an activity from a non-Activity context needs that flag, so an Activity
                // passed in is swapped for its application context.
                if (context instanceof Application) {
                    deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    context = context.getApplicationContext();
                    deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(deepLinkIntent);

                Log.e("DeepLinkLauncher", "openOtherAppsByDeepLink: 跳转第三方app成功");
                if (callback != null) {
                    callback.onUriAdded(uri);
                }
            } catch (Exception e) {
                // Any exception from startActivity, such as no activity resolving the intent, is
                // reported like an app that is not installed.
                Log.e("DeepLinkLauncher", "openOtherAppsByDeepLink: 跳转失败,来自H5页面触发跳转" + (callback == null));
                if (feedback) {
                    ToastUtils.showShort(context.getString(R.string.imad_fail_to_jump_other_app));
                }
                if (callback != null) {
                    callback.onUriChanged(uri);
                }
            }
        } else {
            AdLogger.log("DeepLinkLauncher", "!isInstalledApp: " + uri.toString());
            if (feedback) {
                ToastUtils.showShort(context.getString(R.string.imad_fail_to_jump_other_app));
            }
            if (callback != null) {
                callback.onUriChanged(uri);
            }
        }
    }

    /**
     * @param context       context
     * @param uri           需要跳转的uri
     * @param promptEnabled 为 false 时直接跳转，不做提示
     * @param forcePrompt   为 true 时总是按 contentType 提示
     * @param contentType   dialog的提示内容(带动效的/不带)类型
     * @param count         倒计时时长
     * @param callback      跳转回调
     */
    public static void handleUri(@NonNull Context context, @NonNull Uri uri, boolean promptEnabled,
                                 boolean forcePrompt, ContentType contentType,
                                 int count, UriCallback callback) {
        // 1. 传入的uri为null，直接返回
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            // A null or empty uri returns without calling the callback, so the caller gets no
            // notification at all.
            return;
        }

        // 2. 是MeituSchem URI，进行跳转后直接返回
        if (SchemeUtils.isMeituScheme(uri)) {
            // onUriAdded is reported right after processUri without checking any outcome.
            MTSchemeTransfer.getInstance().processUri(context, uri);
            if (callback != null) {
                callback.onUriAdded(uri);
            }
            return;
        }

        // 3. 白名单，跳转后直接返回
        if (AppWhiteListManager.getInstance().contains(uri)) {
            // The uri counts as handled even when no handler is registered, and onUriAdded is
            // still called.
            if (AppWhiteListManager.getInstance().getHandler() != null) {
                AppWhiteListManager.getInstance().getHandler().handleUri(context, uri);
            }

            if (callback != null) {
                callback.onUriAdded(uri);
            }
            return;
        }

        // 4. 不需要提示，直接跳转第三方
        if (!promptEnabled) {
            // With prompting disabled, ContentType and forcePrompt are ignored and failures show
            // no toast.
            openThirdPartyApp(context, uri, callback, false);
        } else if (forcePrompt) {
            // 5. 强制提示
            if (ContentType.DialogCountDownOptional.equals(contentType)) {
                // 可取消的倒计时对话框
                showCountDownDialog(context, uri, context.getString(R.string.imad_allow),
                        context.getString(R.string.imad_cancel), count, callback);
            } else if (ContentType.DialogCountDown.equals(contentType)) {
                // 倒计时对话框
                showCountDownDialog(context, uri, context.getString(R.string.imad_ok),
                        null, count, callback);
            } else if (ContentType.ToastShowCountDown.equals(contentType)) {
                // 倒计时 Toast
                showCountDownToast(context, uri, ContentType.ToastShowCountDown, count, callback);
            } else if (ContentType.ToastHideCountDown.equals(contentType)) {
                // 倒计时 Toast
                showCountDownToast(context, uri, ContentType.ToastHideCountDown, count, callback);
            } else {
                // In forced mode, a null or unrecognised contentType falls back to a direct open.
                // Calling equals on the constants means a null contentType throws nothing.
                openThirdPartyApp(context, uri, callback, false);
            }
        } else {
            // 6. 按 uri 判断是否需要提示
            boolean needPrompt = DetailLayoutListener.getInstance().shouldPrompt(uri);
            // Every branch needs both needPrompt and a matching type. For example, promptEnabled
            // true, forcePrompt false, shouldPrompt false and DialogCountDown lead to a direct
            // open with feedback off.
            if (needPrompt && ContentType.DialogCountDownOptional.equals(contentType)) {
                // 可取消的倒计时对话框
                showCountDownDialog(context, uri, context.getString(R.string.imad_allow),
                        context.getString(R.string.imad_cancel), count, callback);
            } else if (needPrompt && ContentType.DialogCountDown.equals(contentType)) {
                // 倒计时对话框
                showCountDownDialog(context, uri, context.getString(R.string.imad_ok),
                        null, count, callback);
            } else if (needPrompt && ContentType.ToastShowCountDown.equals(contentType)) {
                // 倒计时 Toast
                showCountDownToast(context, uri, ContentType.ToastShowCountDown, count, callback);
            } else if (needPrompt && ContentType.ToastHideCountDown.equals(contentType)) {
                // 倒计时 Toast
                showCountDownToast(context, uri, ContentType.ToastHideCountDown, count, callback);
            } else {
                // 不需要提示，直接跳转
                openThirdPartyApp(context, uri, callback, false);
            }
        }
    }

    /**
     * Only the callback is told. Nothing is opened or recorded for a cancelled uri.
     */
    private static void onDialogCancel(UriCallback callback, Uri uri,
                                       @SuppressWarnings("unused") View view) {
        if (callback != null) {
            callback.onUriRemoved(uri);
        }
    }
}
