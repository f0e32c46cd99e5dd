/*
 * Builds, in code, a dialog that shows an account's avatar and name between a title and a message,
 * with cancel and confirm buttons. The Builder collects the texts, the avatar URL, cancelability
 * and a plain click listener for each button, and several setters are other names for the same
 * field. create() lays out the views, hands the avatar to AvatarImageLoader and returns the
 * dialog. Buttons don't dismiss the dialog themselves.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.library.account.R;

import account.config.AvatarImageLoader;

/**
 * The dialog that shows an account (avatar and name) with a message and two buttons, for example
 * "this phone already belongs to this account".
 */
public class DialogBuilder extends Dialog {

    private DialogBuilder(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String userName;
        private String avatarUrl;
        private String content;
        private String cancelText;
        private String sureText;
        /**
         * Only back-cancel can be set, and this builder has no setting for touches outside the
         * dialog.
         */
        private boolean cancelable = true;
        /**
         * Plain view listeners set straight on the buttons and given the tapped button. Closing
         * the dialog is up to them, since a tap does not dismiss it.
         */
        private View.OnClickListener cancelListener;
        private View.OnClickListener sureListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setScreenName(String screenName) {
            return setUserName(screenName);
        }

        public Builder setAvatar(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            return setAvatar(avatarUrl);
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setSureText(String sureText) {
            this.sureText = sureText;
            return this;
        }

        public Builder setConfirmText(String confirmText) {
            return setSureText(confirmText);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelClickListener(View.OnClickListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setOnCancelClickListener(View.OnClickListener listener) {
            return setCancelClickListener(listener);
        }

        public Builder setSureClickListener(View.OnClickListener listener) {
            this.sureListener = listener;
            return this;
        }

        public Builder setOnSureClickListener(View.OnClickListener listener) {
            return setSureClickListener(listener);
        }

        public Builder setOnConfirmClickListener(View.OnClickListener listener) {
            return setSureClickListener(listener);
        }

        /**
         * Every view is added whatever its text, so a null title or button text leaves an empty
         * view in place. The listeners are copied onto the buttons here, so setter calls made
         * after create() don't reach a dialog that is already built.
         */
        public DialogBuilder create() {
            DialogBuilder dialog = new DialogBuilder(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView titleView = new TextView(context);
            titleView.setId(R.id.accountsdk_dialog_title);
            titleView.setText(title);
            root.addView(titleView);
            final ImageView avatarView = new ImageView(context);
            avatarView.setId(R.id.accountsdk_dialog_avatar);
            root.addView(avatarView);
            TextView nameView = new TextView(context);
            nameView.setId(R.id.accountsdk_dialog_name);
            nameView.setText(userName);
            root.addView(nameView);
            TextView contentView = new TextView(context);
            contentView.setId(R.id.accountsdk_dialog_content);
            contentView.setText(content);
            root.addView(contentView);
            Button cancel = new Button(context);
            cancel.setId(R.id.accountsdk_dialog_cancel);
            cancel.setText(cancelText);
            // With a null listener a tap does nothing and the dialog stays open.
            cancel.setOnClickListener(cancelListener);
            root.addView(cancel);
            Button sure = new Button(context);
            sure.setId(R.id.accountsdk_dialog_sure);
            sure.setText(sureText);
            sure.setOnClickListener(sureListener);
            root.addView(sure);
            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            // Called even when no avatar URL was set, in which case the null URL is passed on as
            // it is.
            AvatarImageLoader.loadInto(avatarUrl, avatarView);
            return dialog;
        }

        /**
         * Same as create(), and each call makes a new dialog.
         */
        public DialogBuilder build() {
            return create();
        }
    }
}
