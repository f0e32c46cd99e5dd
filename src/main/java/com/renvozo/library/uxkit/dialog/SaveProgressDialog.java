/*
 * Shows a progress dialog with a percentage label and a cancel button, which back presses and
 * outside touches cannot dismiss. newInstance stores the full-screen flag in the arguments, and
 * onCreate reads it to pick the style. onCreateView inflates the layout and caches the bar and
 * label, which setProgress and updateProgress then write to. Tapping cancel notifies the listener,
 * resets the bar to zero and dismisses.
 */
package com.renvozo.library.uxkit.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.album2.util.ClickThrottle;
import com.renvozo.common.SafeDialogFragment;
import com.renvozo.framework.R;

import java.util.Locale;
import java.util.Objects;

public class SaveProgressDialog extends SafeDialogFragment implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView progressText;
    private OnCancelListener cancelListener;
    private static final String FULLSCREEN_STYLE = "FULLSCREEN_STYLE";

    public interface OnCancelListener {
        void onCancel();
    }

    public static SaveProgressDialog newInstance(boolean needFullScreen) {
        SaveProgressDialog frag = new SaveProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(FULLSCREEN_STYLE, needFullScreen);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.btn_cancel) {
            handleCancel();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle set by newInstance; a false flag keeps the default dialog
        // style.
        final boolean needFullScreen = getArguments().getBoolean(FULLSCREEN_STYLE, false);
        if (needFullScreen) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            // Color 0 is fully transparent, so only the inflated layout's own background shows
            // around the content.
            Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(0));
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View v = inflater.inflate(R.layout.meitu_app__video_save_progress, container, false);
        progressBar = v.findViewById(R.id.download_progress_view);
        progressText = v.findViewById(R.id.tv_progress_text);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // With back presses and outside touches ignored, the cancel button is the only way out.
        setCancelable(false);
        return v;

    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Always passes fromServer as true, so the change animates on API 24 and above.
     */
    public void setProgress(int progress) {
        updateProgress(progress, true);
    }

    /**
     * 设置进度
     */
    public void updateProgress(int progress, boolean fromServer) {
        // Does nothing before onCreateView has cached the views or while the fragment is not
        // added.
        if (progressText != null && progressBar != null && isAdded()) {
            // Skipping an unchanged value avoids restarting the animation and rewriting the label.
            if (progress != progressBar.getProgress()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fromServer) {
                    progressBar.setProgress(progress, true);
                } else {
                    progressBar.setProgress(progress);
                }
                // The label shows the raw value, e.g. 42 becomes "42%", while ProgressBar keeps
                // its own position inside its range.
                progressText.setText(String.format(Locale.getDefault(), "%d%%", progress));
            }
        }
    }

    private void handleCancel() {
        // The listener runs first, then the bar resets to 0 without animation, then the dialog
        // dismisses even if state was already saved.
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
        updateProgress(0, false);
        dismissAllowingStateLoss();
    }

}
