/*
 * Fetches upgrade information and, when the advertised versionCode is above a fixed threshold,
 * shows a non-cancelable dialog. The dialog's OK button either opens the app market or starts an
 * APK download. Otherwise, or when the fetch fails, it can show a toast if showLatestToast is set.
 * The activity is held through a WeakReference so a pending fetch does not keep it alive. An
 * optional FinishCallback signals the end of the check.
 */
package app.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import utils.GsonUtils;
import com.renvozo.toolcollection.videoeditor.R;
import com.renvozo.toolcollection.videoeditor.bean.UpgradeInfo;

import java.lang.ref.WeakReference;

import app.download2.ConfigUrls;
import app.download2.DownloadCallback;
import app.download2.HttpFetcher;
import common.LocaleChecker;
import common.MarketLauncher;
import app.download2.ThreadDispatcher;

public class UpgradeCheckTask implements Runnable {

    private final WeakReference<Activity> activityRef;
    private boolean showLatestToast;
    /**
     * 更新检查结束时的回调
     */
    private FinishCallback finishCallback;

    public UpgradeCheckTask(Activity activity, boolean showLatestToast) {
        activityRef = new WeakReference<>(activity);
        this.showLatestToast = showLatestToast;
    }

    public UpgradeCheckTask(Activity activity, boolean showLatestToast, FinishCallback finishCallback) {
        activityRef = new WeakReference<>(activity);
        this.showLatestToast = showLatestToast;
        this.finishCallback = finishCallback;
    }

    @Override
    public void run() {
        HttpFetcher.fetch(ConfigUrls.UPGRADE_JSON_URL, new DownloadCallback() {
            @Override
            public void onSuccess(String jsonString) {
                // On success finishCallback fires first, even if the activity has already been
                // collected; on failure it fires only after the activity check passes.
                if (finishCallback != null) {
                    finishCallback.finish();
                }

                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                UpgradeInfo upgradeInfo = GsonUtils.fromJson(jsonString, UpgradeInfo.class);
                if (upgradeInfo == null) {
                    return;
                }

                // Chinese locales get contentZh, and every other locale gets contentEn.
                String content = LocaleChecker.isChineseLocale(activity) ? upgradeInfo.contentZh : upgradeInfo.contentEn;
                String apkUrl = upgradeInfo.apkUrl;
                boolean isForce = upgradeInfo.isForce;

                // Only a versionCode above 100012 triggers the dialog; 100012 itself counts as
                // current.
                if (upgradeInfo.versionCode > 100012) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(content).setTitle(R.string.upgrade_notice).setCancelable(false).setPositiveButton(android.R.string.ok, (dialog, which) -> positiveClick(apkUrl, activity, dialog, which));
                    // A forced upgrade gets no cancel button, and because the dialog is
                    // non-cancelable, OK is then the only way to close it.
                    if (!isForce) {
                        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> negativeClick(dialog, which));
                    }
                    builder.show();
                } else {
                    if (showLatestToast) {
                        // The toast is posted through ThreadDispatcher.runOnMainThread, while the
                        // dialog is built directly inside this callback.
                        ThreadDispatcher.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.current_version_is_new), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure() {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                if (finishCallback != null) {
                    finishCallback.finish();
                }

                if (showLatestToast) {
                    Toast.makeText(activity, com.renvozo.puzzle.R.string.meitu_app__bad_net_checkupdate_later, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private static void positiveClick(String apkUrl, Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();

        // Without an APK URL the user is sent to the market; otherwise the download is queued
        // synchronously on the current thread, and the app keeps running because exitAfterDownload
        // is false.
        if (TextUtils.isEmpty(apkUrl)) {
            MarketLauncher.launch(activity);
        } else {
            new ApkDownloadTask(apkUrl, false).run();
        }
    }

    private static void negativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Implemented by callers that need to know when the check has ended; it carries no result.
     */
    public interface FinishCallback {
        void finish();
    }
}
