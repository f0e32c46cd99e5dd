/*
 * Shows a message with two buttons and reports which one was tapped. Builder gathers the content,
 * button texts, cancelable flag and listener and passes them to the constructor. The constructor
 * styles the window, applies the cancelable flag and inflates the layout, in that order. A tap on
 * either button reports which one to the listener and then dismisses the dialog.
 */
package reward.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renvozo.business.ads.core.R;

public class CommonDialog extends Dialog implements View.OnClickListener {

    private TextView contentView;
    private TextView leftButton;
    private TextView rightButton;

    private String content;
    private String leftText;
    private String rightText;
    private boolean cancelable;

    private ButtonClickListener listener;

    public CommonDialog(Context context, String content, String leftText, String rightText,
                        boolean cancelable) {
        super(context);
        this.content = content;
        this.leftText = leftText;
        this.rightText = rightText;
        this.cancelable = cancelable;
        // setWindow has to run before initViews because Window.requestFeature must be called
        // before setContentView, which would otherwise throw.
        setWindow();
        setCancelable(cancelable);
        initViews();
    }

    private void setWindow() {
        // A dialog without a window keeps its default title bar and background.
        if (getWindow() == null) {
            return;
        }
        final Window window = getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initViews() {
        setContentView(R.layout.mtb_reward_common_dialog);
        contentView = findViewById(R.id.content);
        leftButton = findViewById(R.id.left_btn);
        rightButton = findViewById(R.id.right_btn);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        contentView.setText(content);
        leftButton.setText(leftText);
        rightButton.setText(rightText);
    }

    public void setCallback(ButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons report to the listener, but every click routed here dismisses the
        // dialog, even when no listener is set.
        if (v.getId() == R.id.right_btn || v.getId() == R.id.left_btn) {
            if (listener != null) {
                // true means the left button, false the right one.
                listener.onButtonClick(v.getId() == R.id.left_btn);
            }
        }
        dismiss();
    }

    public static class Builder {

        /**
         * Dialogs are not cancelable unless setCancelable2(true) is called. Texts left unset reach
         * the views as null.
         */
        private boolean cancelable = false;
        private ButtonClickListener listener;
        private String content;
        private String leftText;
        private String rightText;

        /**
         * Each build creates a new dialog from the current values, so one Builder can produce
         * several alike dialogs. The listener is attached only after construction.
         */
        public CommonDialog build(Context context) {
            CommonDialog dialog = new CommonDialog(context, content, leftText, rightText,
                    cancelable);
            dialog.setCallback(listener);
            return dialog;
        }

        public Builder setCancelable2(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setListener(ButtonClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setContent(String text) {
            this.content = text;
            return this;
        }

        public Builder setLeftText(String text) {
            this.leftText = text;
            return this;
        }

        public Builder setRightText(String text) {
            this.rightText = text;
            return this;
        }
    }

    public interface ButtonClickListener {

        void onButtonClick(boolean isLeftButton);
    }
}
