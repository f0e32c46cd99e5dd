/*
 * Shows a frameless, full-screen saving screen with a progress bar and a cancel button. Callers
 * create it with newInstance, set a CancelCallback and call updateProgress as saving advances. A
 * button tap that ClickThrottle does not flag as rapid resets the bar to 0, dismisses the fragment
 * allowing state loss and then runs the callback.
 */
package com.renvozo.library.uxkit.dialog;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.album2.util.ClickThrottle;
import com.renvozo.common.SafeDialogFragment;
import com.renvozo.framework.R;

import java.util.Locale;

/**
 * 保存进度Dialog
 */
public class SaveProgressDialogFragment extends SafeDialogFragment implements View.OnClickListener {

    private CancelCallback cancelCallback;
    private ProgressBar progressBar;
    private TextView titleText;

    private void cancelProgress() {
        // The reset comes first because updateProgress ignores calls once the fragment is not
        // added.
        updateProgress(0, false);
        this.dismissAllowingStateLoss();
        if (cancelCallback != null) {
            cancelCallback.onCancel();
        }
    }

    public static SaveProgressDialogFragment newInstance() {
        SaveProgressDialogFragment fragment = new SaveProgressDialogFragment();
        Bundle param = new Bundle();
        fragment.setArguments(param);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            cancelProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created, hence onCreate, for the translucent full-screen
        // theme to apply.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.meitu_app__video_edit_save_progress, container, false);
        progressBar = (ProgressBar) contentView.findViewById(R.id.download_progress_view);
        titleText = (TextView) contentView.findViewById(R.id.tv_progress_title);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Disables back and outside-tap cancellation, so only the button ends the screen.
        setCancelable(false);
        return contentView;
    }

    public void setCancelCallback(CancelCallback callback) {
        cancelCallback = callback;
    }

    public void updateProgress(int progress, boolean animated) {
        if (!isAdded()) {
            return;
        }
        if (titleText != null && progressBar != null) {
            // An unchanged value is skipped, leaving the title text as it was.
            if (progress != progressBar.getProgress()) {
                // The animated overload is used only on API 24 and up and only when animated is
                // true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && animated) {
                    progressBar.setProgress(progress, true);
                } else {
                    progressBar.setProgress(progress);
                }
                // Example: 40 shows the saving string followed by " 40%", formatted with the
                // default locale.
                titleText.setText(getString(R.string.meitu_progress_saving) + " " + String.format(Locale.getDefault(), "%d%%", progress));
            }
        }
    }

    /**
     * 取消按钮的回调
     */
    public interface CancelCallback {
        void onCancel();
    }
}
