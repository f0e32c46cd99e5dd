/*
 * Alert dialog that shows a title, one action button and a close button, all built from a layout
 * in onCreate. The action button uses the caller's listener if one was given, and otherwise this
 * dialog's onClick, which finishes the owner activity. The close button always goes to onClick,
 * which notifies the cancel listener and then dismisses. Back also notifies the cancel listener,
 * after the default back handling.
 */
package com.renvozo.meitupic.zaldemex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;

/**
 * 云滤镜提示框
 *
 */
public class ZaldeMexDialog extends SecureAlertDialog implements View.OnClickListener {
    private String title;
    private View.OnClickListener clickListener;
    private String buttonText;

    public ZaldeMexDialog(Context context, String title, String buttonText, View.OnClickListener onClickListener) {
        super(context, R.style.spinning_balls_waiting_dialog);

        // The owner is set only when the context is an Activity. With any other context, the
        // action button's default handling finishes nothing.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }

        this.title = title;
        this.buttonText = buttonText;
        clickListener = onClickListener;
        // Touches outside do not close the dialog, so the buttons and back are the only ways out.
        setCanceledOnTouchOutside(false);
    }

    private CancelListener cancelListener;

    /**
     * 取消回调接口
     */
    public interface CancelListener {
        /**
         * 取消对话框
         */
        void onCancel();
    }

    public void setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Override
    public void onClick(View v) {
        // This default branch runs only when no listener was passed to the constructor, because a
        // caller's listener replaces it on this button.
        if (v.getId() == R.id.cf_btn_reselect) {   //重新选择
            Activity activity = getOwnerActivity();
            if (activity != null) {
                activity.finish();
            }
        } else if (v.getId() == R.id.cf_btn_close) {  //关闭按钮
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            // The listener is called before dismiss runs.
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_evvelor_module_dialog);
        Button button = (Button) findViewById(R.id.cf_btn_reselect);
        // A null listener from the constructor makes this dialog handle the action button itself.
        button.setOnClickListener(clickListener == null ? this : clickListener);
        // The button text and the title are applied here once, when the dialog is first created.
        button.setText(buttonText);
        findViewById(R.id.cf_btn_close).setOnClickListener(this);
        TextView textView = ((TextView) findViewById(R.id.cf_text));
        textView.setText(title);
    }
}
