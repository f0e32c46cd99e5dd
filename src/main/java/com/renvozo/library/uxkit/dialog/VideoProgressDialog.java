/*
 * Shows a full-screen translucent progress dialog whose layout depends on a type passed through
 * newInstance. onCreate reads the type into dialogType, and onCreateView then uses it to choose a
 * layout and cache the bar and label. setProgress writes to those cached views. Tapping cancel
 * resets the bar and dismisses, and only then calls the listener.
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

public class VideoProgressDialog extends SafeDialogFragment implements View.OnClickListener {

    private OnCancelListener cancelListener;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView progressText;
    private static final String KEY_DIALOG_TYPE = "KEY_DIALOG_TYPE";
    /**
     * Used when no type argument is present.
     */
    private int dialogType = 1002;

    private void handleCancel() {
        // The reset and dismiss happen before notifying, so the listener runs with the dialog
        // already closing.
        setProgress(0, false);
        dismissAllowingStateLoss();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public static VideoProgressDialog newInstance(int type) {
        VideoProgressDialog frag = new VideoProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DIALOG_TYPE, type);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle from newInstance; it must run before onCreateView reads
        // dialogType.
        dialogType = getArguments().getInt(KEY_DIALOG_TYPE, 1002);
        int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        setStyle(STYLE_NO_FRAME, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Only 1001 selects the first layout; every other value, including the default 1002, uses
        // the second.
        if (dialogType == 1001) {
            v = inflater.inflate(R.layout.meitu_app__video_edit_input_progress, container, false);
        } else {
            v = inflater.inflate(R.layout.meitu_app__video_input_progress, container, false);
        }
        progressBar = v.findViewById(R.id.download_progress_view);
        titleText = v.findViewById(R.id.tv_progress_title);
        progressText = v.findViewById(R.id.tv_progress_text);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Back presses and outside touches cannot dismiss it, so the cancel button is the way out.
        setCancelable(false);
        return v;
    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * 设置进度
     */
    public void setProgress(int progress, boolean fromServer) {
        // Returns until the fragment is added; the null checks below cover calls made before
        // onCreateView.
        if (!isAdded()) {
            return;
        }
        if (progressText != null && progressBar != null) {
            // Unchanged values are skipped; only updates with fromServer set animate, and only on
            // API 24 and above.
            if (progress != progressBar.getProgress()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fromServer) {
                    progressBar.setProgress(progress, true);
                } else {
                    progressBar.setProgress(progress);
                }
                // Plain concatenation, e.g. 75 becomes "75%", with no locale formatting.
                progressText.setText(progress + "%");
            }
        }
    }

}
