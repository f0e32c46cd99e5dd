/*
 * A dialog that offers to download model modules, shows download progress and reports the outcome
 * to a DownloadDialogListener. Callers set the modules, listener and texts before showing it, and
 * onCreate binds the views. The download button checks for a live owner activity and network
 * access, and may ask for confirmation on a non-wifi network. download() then hands the modules to
 * ModuleDownloadManager. Progress and completion callbacks are posted to the main looper, where
 * they drive the progress view and the listener. cancel() detaches the manager callback.
 */
package com.renvozo.meitupic.modularembellish.zalvaria;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.callback5.EmptyValueListener;
import app.callback5.ValueListener;
import app.prefs.PreferenceUtils;
import app.util3.AppTools;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;
import com.renvozo.library.uxkit.widget.RoundedProgressView;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.modularembellish.R;
import toast.ToastUtil;
import utils.NetworkUtils;

/**
 * 主体模型下载对话框
 */
public class ModelDownloadDialog extends SecureAlertDialog implements View.OnClickListener {

    /**
     * Posts manager callbacks to the main looper, so view updates run there whatever thread the
     * manager calls from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View musicLayout;
    private RoundedProgressView progressView;
    private TextView downloadingText;
    private TextView titleText;
    private TextView contentText;

    private DownloadDialogListener listener;
    /**
     * When left null, download() substitutes MODULE_BODY.
     */
    private ModuleEnum[] modules;

    /**
     * Kept in fields so that setTexts before onCreate still takes effect once the views are
     * inflated.
     */
    private int titleResId = R.string.meitu_blur__empitiness_effect_update;
    private int contentResId = R.string.meitu_blur__empitiness_effect_update_content;
    private int contentGravity = Gravity.LEFT;
    /**
     * A value of 1 makes onCreate call centerContent(); any other value leaves the left-aligned
     * content.
     */
    int centerFlag = 0;

    public ModelDownloadDialog(Context context) {
        super(context, R.style.MeituCommonDialog);
        // onClick needs the owner activity; with a non-Activity context, getOwnerActivity()
        // returns null and the download button does nothing.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        // Stops the manager from delivering further progress or completion to this dialog's
        // callback.
        ModuleDownloadManager.getInstance().removeListener(valueListener);

        if (listener != null) {
            listener.onCanceled();
        }
    }

    /**
     * Before onCreate the text view is null, so only the field is set; use setCenterFlag(1) to
     * center at creation.
     */
    public void centerContent() {
        contentGravity = Gravity.CENTER;
        if (contentText != null) {
            contentText.setGravity(Gravity.CENTER);
            contentText.setLineSpacing(1f, 1.1f);
        }
    }

    public void setDownloadParams(ModuleEnum[] modules, DownloadDialogListener listener) {
        this.modules = modules;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.btn_close) {
            cancel();
        } else if (id == R.id.btn_download) {
            final Activity activity = getOwnerActivity();

            // The non-wifi alert needs a running activity as its window owner.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (activity.isDestroyed()) {
                return;
            }

            // Reported before the network checks, so offline clicks are also reported.
            if (listener != null) {
                listener.onDownloadClicked();
            }

            final Context context = BaseApplication.getApplication();
            if (!NetworkUtils.isConnected(context)) {
                ToastUtil.showResToast(R.string.feedback_error_network);
                return;
            }

            // On a non-wifi network, ask once before downloading
            if (!NetworkUtils.isWifi(context) && !PreferenceUtils.getBooleanDefault(context, "sp_key_show_wifi_dialog")) {
                // This dialog is dismissed while the alert shows. onWifiConfirmed shows it again,
                // and the preference is written only on confirm, so cancelling means the user is
                // asked again next time.
                AppTools.createAlertDialog(activity,
                        activity.getString(com.renvozo.framework.R.string.network_alert),
                        activity.getString(com.renvozo.framework.R.string.non_wifi_alert),
                        activity.getString(com.renvozo.framework.R.string.continue_download),
                        (dialog, which) -> onWifiConfirmed(context, dialog, which),
                        activity.getString(com.renvozo.framework.R.string.meitu_cancel),
                        (dialog, which) -> onWifiCancelled(dialog, which), null, false
                ).show();
                dismiss();
                return;
            }

            download();
        }
    }

    private void onWifiConfirmed(Context context, DialogInterface dialog, int which) {
        // Once true, later non-wifi clicks skip the alert and download directly.
        PreferenceUtils.putBoolean(context, "sp_key_show_wifi_dialog", true);
        show();
        download();
        dialog.dismiss();
    }

    private void onWifiCancelled(DialogInterface dialog, int which) {
        // This dialog stays dismissed; only the listener learns of the cancel.
        if (listener != null) {
            listener.onCanceled();
        }

        dialog.dismiss();
    }

    private void download() {
        if (modules == null) {
            modules = new ModuleEnum[]{ModuleEnum.MODULE_BODY};
        }

        // Modules already present: close at once and report onDownloadComplete(true) without
        // showing progress.
        if (ModuleDownloadManager.getInstance().isDownloaded(modules)) {
            dismiss();

            if (listener != null) {
                listener.onDownloadComplete(true);
            }

            return;
        }

        showProgress();
        // Disabled so repeated taps cannot start a second download; resetProgress re-enables it
        // after a failure.
        musicLayout.setClickable(false);
        ModuleDownloadManager.getInstance().startDownload(valueListener, modules);
    }

    /**
     * Registered with the manager in download() and removed in cancel().
     */
    private ValueListener valueListener = new EmptyValueListener() {

        @Override
        public void onIndexChanged(int progress) {
            mainHandler.post(() -> handleIndexChanged(progress));
        }

        @Override
        public void onToggled(boolean success) {
            mainHandler.post(() -> handleToggled(success));
        }

        private void handleIndexChanged(int progress) {
            setProgress(progress);
        }

        private void handleToggled(boolean success) {
            // On failure the progress UI is hidden and the button re-enabled so the user can
            // retry; on success the views are left untouched.
            if (!success) {
                resetProgress();
            }
            if (listener != null) {
                if (success) {
                    listener.onDownloadComplete(true);
                } else {
                    listener.onDownloadFailed();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_blur__img_filter_model_download_dialog);

        View view = findViewById(R.id.btn_close);
        if (view != null) {
            view.setOnClickListener(this);
        }

        musicLayout = findViewById(R.id.btn_download);
        if (musicLayout != null) {
            musicLayout.setOnClickListener(this);
        }

        downloadingText = (TextView) findViewById(R.id.tv_downloading);
        progressView = (RoundedProgressView) findViewById(R.id.rounded_progress_view);

        titleText = (TextView) findViewById(R.id.tv_title);
        // Assumes the layout contains tv_title and tv_content; the casts and setText calls rely on
        // them being present.
        titleText.setText(titleResId);
        contentText = (TextView) findViewById(R.id.tv_content);
        contentText.setText(contentResId);

        if (centerFlag == 1) {
            centerContent();
        }

        setCanceledOnTouchOutside(false);

        // Progress stays hidden until a download actually starts.
        resetProgress();
    }

    /**
     * 重置进度条
     */
    private void resetProgress() {
        setProgress(0);
        progressView.setVisibility(View.INVISIBLE);
        downloadingText.setVisibility(View.INVISIBLE);
        musicLayout.setClickable(true);
    }

    /**
     * 设置标题和内容
     *
     * @param titleResId   标题文案
     * @param contentResId 内容文案
     */
    public void setTexts(int titleResId, int contentResId) {
        this.titleResId = titleResId;
        this.contentResId = contentResId;
        if (titleText != null) {
            titleText.setText(titleResId);
        }
        if (contentText != null) {
            contentText.setText(contentResId);
        }
    }

    /**
     * 设置进度条
     */
    private void setProgress(int progress) {
        // Clamps to 0..100 before converting to a fraction, e.g. 150 becomes 100 and is shown as
        // 1.0f, while 42 is shown as 0.42f.
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        if (progressView != null) {
            progressView.setProgress(progress / 100.0f);
        }
        // Completion is reported with false here, whereas the already-downloaded path and the
        // manager's success toggle pass true.
        if (progress == 100) {
            dismiss();

            if (listener != null) {
                listener.onDownloadComplete(false);
            }
        }
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        downloadingText.setVisibility(View.VISIBLE);
    }

    /**
     * Only read in onCreate, so it must be set before the dialog is first shown.
     */
    public void setCenterFlag(int centerFlag) {
        this.centerFlag = centerFlag;
    }

    public interface DownloadDialogListener {

        void onDownloadFailed();

        void onDownloadClicked();

        /**
         * fromStatus is true when called from download() or the success toggle, and false when
         * progress reaches 100.
         */
        void onDownloadComplete(boolean fromStatus);

        void onCanceled();
    }
}
