/*
 * Builds the account screens' message dialog in code. The Builder keeps the texts, the content
 * gravity, cancelability and one ButtonListener, and several of its setters are other names for
 * the same field. build() lays out a vertical column of title, message and three buttons, each
 * made by the private button helper. A tap dismisses the dialog and then calls the group of
 * listener events chosen by that button's index, and any dismissal calls onDismiss.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.widget.AccountSdkDialogContentGravity;

/**
 * The account screens' message dialog: a title, a message, and up to three buttons (cancel, a
 * second action such as help, and confirm). A button shows only when it has a text; a tap
 * dismisses the dialog and tells the listener.
 */
public class CommonDialog extends Dialog {

    /** What a tap on each button does; each event does nothing unless overridden. */
    public interface ButtonListener {
        /**
         * Events come in groups by button: cancel calls onCancelClick, onCancel and
         * onNegativeClick; the middle button calls onOtherClick, onHelp, onNeutralClick, onNeutral
         * and onExtraClick; confirm calls onSureClick, onConfirm, onPositiveClick and
         * onConfirmClick. Overriding two names in one group runs both on the same tap.
         */
        default void onSureClick() {
        }

        default void onCancelClick() {
        }

        default void onOtherClick() {
        }

        default void onConfirm() {
        }

        default void onCancel() {
        }

        default void onHelp() {
        }

        default void onDismiss() {
        }

        default void onNegativeClick() {
        }

        default void onNeutralClick() {
        }

        default void onNeutral() {
        }

        default void onPositiveClick() {
        }

        default void onConfirmClick() {
        }

        default void onExtraClick() {
        }

        default void onCloseClick() {
        }
    }

    /** The same listener under the name some screens use. */
    public interface OnButtonClickListener extends ButtonListener {
    }

    private CommonDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private final AccountSdkDialogContentGravity gravity;
        /**
         * Both default to true; with them off, only a button tap lets the user close the dialog.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private String title;
        private String content;
        private String cancelText;
        private String sureText;
        private String otherText;
        private ButtonListener listener;

        /**
         * Content text is centred unless the LEFT gravity is passed to the other constructor.
         */
        public Builder(Context context) {
            this(context, AccountSdkDialogContentGravity.CENTER);
        }

        public Builder(Context context, AccountSdkDialogContentGravity gravity) {
            this.context = context;
            this.gravity = gravity;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        /**
         * This and the other alias setters below only forward to setContent, setCancelText,
         * setSureText, setOtherText or setButtonListener, so whichever call comes last for a field
         * wins.
         */
        public Builder setMessage(String message) {
            return setContent(message);
        }

        public Builder setNegativeButton(String text) {
            return setCancelText(text);
        }

        public Builder setNegativeText(String text) {
            return setCancelText(text);
        }

        public Builder setPositiveButton(String text) {
            return setSureText(text);
        }

        public Builder setPositiveText(String text) {
            return setSureText(text);
        }

        public Builder setOnButtonClickListener(ButtonListener listener) {
            return setButtonListener(listener);
        }

        public Builder setSureText(String sureText) {
            this.sureText = sureText;
            return this;
        }

        public Builder setConfirmText(String confirmText) {
            return setSureText(confirmText);
        }

        public Builder setOtherText(String otherText) {
            this.otherText = otherText;
            return this;
        }

        public Builder setHelpText(String helpText) {
            return setOtherText(helpText);
        }

        public Builder setButtonListener(ButtonListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Adds one button to root and returns it. The index picks the event group on tap: 0 for
         * cancel, 1 for the middle button, and any other value for confirm.
         */
        private Button button(final CommonDialog dialog, int id, String text, LinearLayout root, final int which) {
            Button button = new Button(context);
            button.setId(id);
            button.setText(text);
            // A null or empty text hides the button with GONE so it takes no space; for example,
            // setting only setSureText("OK") leaves a single confirm button under the message.
            button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Because the tap dismisses, the onDismiss set in build() also runs for every
                    // button tap, in addition to that button's group.
                    dialog.dismiss();
                    // The builder's listener is read at tap time, so with none set a tap only
                    // closes the dialog.
                    if (listener == null) {
                        return;
                    }
                    if (which == 0) {
                        listener.onCancelClick();
                        listener.onCancel();
                        listener.onNegativeClick();
                    } else if (which == 1) {
                        listener.onOtherClick();
                        listener.onHelp();
                        listener.onNeutralClick();
                        listener.onNeutral();
                        listener.onExtraClick();
                    } else {
                        listener.onSureClick();
                        listener.onConfirm();
                        listener.onPositiveClick();
                        listener.onConfirmClick();
                    }
                }
            });
            root.addView(button);
            return button;
        }

        public CommonDialog build() {
            CommonDialog dialog = new CommonDialog(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView titleView = new TextView(context);
            titleView.setId(R.id.accountsdk_dialog_title);
            titleView.setText(title);
            // An empty title is hidden, while the message view is always added even when its text
            // is empty.
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            root.addView(titleView);
            TextView contentView = new TextView(context);
            contentView.setId(R.id.accountsdk_dialog_content);
            contentView.setText(content);
            // Only LEFT aligns the message to the start, and CENTER or any other value centres it
            // horizontally.
            contentView.setGravity(gravity == AccountSdkDialogContentGravity.LEFT ? Gravity.START : Gravity.CENTER_HORIZONTAL);
            root.addView(contentView);
            button(dialog, R.id.accountsdk_dialog_cancel, cancelText, root, 0);
            button(dialog, R.id.accountsdk_dialog_other, otherText, root, 1);
            button(dialog, R.id.accountsdk_dialog_sure, sureText, root, 2);
            dialog.setContentView(root);
            // onDismiss covers every way the dialog closes, including back and a touch outside
            // when these are allowed, not just button taps.
            dialog.setOnDismissListener(d -> {
                if (listener != null) {
                    listener.onDismiss();
                }
            });
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }

        /**
         * Same as build(), and each call makes a separate dialog.
         */
        public CommonDialog create() {
            return build();
        }
    }
}
