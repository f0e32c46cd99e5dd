/*
 * Builder gathers text, listeners and a count-down, and create turns them into an AlertDialog. The
 * buttons get their real handlers only once the dialog is shown, and tick then re-posts itself
 * each second until the dialog closes or time runs out.
 */
package prompt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

/**
 * The deep-link count-down dialog: the positive button shows the seconds left and is pressed
 * by itself when they run out.
 */
public final class CameraSettings {

    public static final class Builder {
        private final Context context;
        private String message;
        private String positiveText;
        private String negativeText;
        /**
         * Unless changed, back and outside touches close the dialog.
         */
        private boolean cancelable = true;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        /**
         * The default of 0 leaves the count-down off.
         */
        private int countDown;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        /** A null text leaves the dialog without a negative button. */
        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveListener(View.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder setNegativeListener(View.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        /** Seconds before the positive button presses itself; 0 or less waits for the user. */
        public Builder setCountDown(int countDown) {
            this.countDown = countDown;
            return this;
        }

        public AlertDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(positiveText, null);
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null);
            }
            final AlertDialog dialog = builder.create();
            // This runs on each show; getButton is used here because the button views are reached
            // only once the dialog is shown.
            dialog.setOnShowListener(shown -> {
                final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Setting the Button's own click listener replaces the dialog's default handling,
                // so dismissing has to be done here before the caller's listener runs.
                positive.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (positiveListener != null) {
                        positiveListener.onClick(v);
                    }
                });
                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                // If getButton returns no negative button, the negative handling is left out.
                if (negative != null) {
                    negative.setOnClickListener(v -> {
                        dialog.dismiss();
                        if (negativeListener != null) {
                            negativeListener.onClick(v);
                        }
                    });
                }
                // With countDown 3, the button reads "(3)", "(2)", "(1)" at about one-second
                // steps, then presses itself.
                if (countDown > 0) {
                    tick(dialog, positive, countDown);
                }
            });
            return dialog;
        }

        private void tick(AlertDialog dialog, Button positive, int secondsLeft) {
            // Once the dialog is closed by a button or cancelled, the pending tick stops the
            // chain.
            if (!dialog.isShowing()) {
                return;
            }
            if (secondsLeft <= 0) {
                // performClick runs the replaced handler above: dismiss, then positiveListener.
                positive.performClick();
                return;
            }
            positive.setText(positiveText + " (" + secondsLeft + ")");
            new Handler(Looper.getMainLooper()).postDelayed(() -> tick(dialog, positive, secondsLeft - 1), 1000);
        }
    }
}
