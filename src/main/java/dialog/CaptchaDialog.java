/*
 * Builds a captcha prompt in code. The Builder collects cancelability, the image, the hint and one
 * listener. create() then lays out a vertical column of image, text field, cancel and submit
 * buttons and wires their taps to the listener. The dialog only reports events: getting a new
 * image and checking the code are left to the listener, which is given the image view so it can
 * put a new bitmap in it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvozo.library.account.R;

/**
 * Asks for the text of a captcha image: the image (tap it for a new one), a field, and cancel and
 * submit buttons.
 */
public class CaptchaDialog extends Dialog {

    /**
     * Only cancel also dismisses the dialog, and submit and refresh leave it showing, so closing
     * after a correct code is up to the listener.
     */
    public interface Listener {
        void onCancel();

        void onSubmit(String captchaCode, ImageView captchaImg);

        void onRefresh(ImageView captcha);
    }

    /**
     * Private, so a dialog is made only through Builder.create().
     */
    private CaptchaDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * Both default to true, so back and a touch outside close the dialog unless turned off,
         * and closing that way does not call Listener.onCancel.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private Bitmap bitmap;
        private String hint;
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCaptchaBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog and new views from the builder's current values. The click
         * handlers read the builder's listener field when tapped, so a later setListener on the
         * same builder changes what an already built dialog reports to.
         */
        public CaptchaDialog create() {
            final CaptchaDialog dialog = new CaptchaDialog(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            final ImageView image = new ImageView(context);
            image.setId(R.id.accountsdk_captcha_image);
            image.setImageBitmap(bitmap);
            root.addView(image);
            final EditText input = new EditText(context);
            input.setId(R.id.accountsdk_captcha_input);
            input.setHint(hint);
            root.addView(input);
            Button cancel = new Button(context);
            cancel.setId(R.id.accountsdk_captcha_cancel);
            cancel.setText(R.string.accountsdk_cancel);
            root.addView(cancel);
            Button submit = new Button(context);
            submit.setId(R.id.accountsdk_captcha_submit);
            submit.setText(R.string.accountsdk_sure);
            root.addView(submit);
            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRefresh(image);
                    }
                }
            });
            // Dismisses before calling back, so onCancel runs with the dialog already closing, and
            // a null listener just closes it.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
            // Sends the field's text exactly as typed, which may be empty, with no trimming or
            // checking here.
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubmit(input.getText().toString(), image);
                    }
                }
            });
            return dialog;
        }
    }
}
