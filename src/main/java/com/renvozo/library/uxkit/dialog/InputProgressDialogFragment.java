/*
 * Shows a frameless, full-screen progress screen whose only exit is its cancel button. Callers
 * create it with newInstance, register a CancelCallback and push values through updateProgress. A
 * tap on the button is ignored when ClickThrottle reports a rapid click. Otherwise it resets the
 * bar to 0, dismisses the fragment allowing state loss and then notifies the callback.
 */
package com.renvozo.library.uxkit.dialog;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvozo.album2.util.ClickThrottle;
import com.renvozo.common.SafeDialogFragment;
import com.renvozo.framework.R;

/**
 * 有取消按钮的ProgressDialog
 */
public class InputProgressDialogFragment extends SafeDialogFragment implements View.OnClickListener {
    private CancelCallback cancelCallback;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView progressText;
    private int requestCode = 1002;

    private void cancelProgress() {
        // The reset runs before dismissal because updateProgress returns early once the fragment
        // is no longer added.
        updateProgress(0, false);
        this.dismissAllowingStateLoss();
        if (cancelCallback != null) {
            cancelCallback.onCancel();
        }
    }

    public static InputProgressDialogFragment newInstance() {
        InputProgressDialogFragment fragment = new InputProgressDialogFragment();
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
        // Set in onCreate, before the dialog is built, so the frameless translucent full-screen
        // theme takes effect.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.meitu_app__video_edit_input_edit_progress, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress_view);
        titleText = (TextView) view.findViewById(R.id.tv_progress_title);
        progressText = (TextView) view.findViewById(R.id.tv_progress_text);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Back presses and outside taps do not cancel, which leaves the button as the only way
        // out.
        setCancelable(false);
        return view;
    }


    public void setCancelCallback(CancelCallback callback) {
        cancelCallback = callback;
    }

    public void updateProgress(int progress, boolean animated) {
        if (!isAdded()) {
            return;
        }
        if (progressText != null && progressBar != null) {
            // Equal values are skipped, so repeating a number does not redraw the text.
            if (progress != progressBar.getProgress()) {
                // Animates only when asked and on API 24 and up, where setProgress(int, boolean)
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && animated) {
                    progressBar.setProgress(progress, true);
                } else {
                    progressBar.setProgress(progress);
                }
                // Example: 40 shows as 40%.
                progressText.setText(progress + "%");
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
