/*
 * Builds a two-button dialog in code. The Builder collects texts, listeners and the cancelable
 * flag through chained setters. build then stacks them top to bottom in a vertical LinearLayout:
 * title, message, subtitle and content, then the negative and positive buttons. It sets that
 * layout as the content and shows the dialog at once. Any null or empty text leaves its view out.
 */
package gf;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The account screens' two-button dialog: a title, a message, a subtitle and a content text, a
 * negative and a positive button. A text or button shows only when it has a text; each button
 * runs its own click listener.
 */
public class Dialog2 extends Dialog {

    public Dialog2(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String subtitle;
        private String content;
        private String negativeText;
        private String positiveText;
        /**
         * Defaults to true unless cancelable(false) is called; it is applied through setCancelable
         * at build time.
         */
        private boolean cancelable = true;
        private View.OnClickListener negativeListener;
        private View.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder negativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder positiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder negativeListener(View.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public Builder positiveListener(View.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /**
         * TextUtils.isEmpty covers both null and "", so an unset field adds no view.
         */
        private void addText(LinearLayout root, String text) {
            if (!TextUtils.isEmpty(text)) {
                TextView view = new TextView(context);
                view.setText(text);
                root.addView(view);
            }
        }

        /**
         * Clicking runs only the given listener, and nothing here dismisses the dialog. A listener
         * set without a text is dropped, because no button is made for it.
         */
        private void addButton(LinearLayout root, String text, View.OnClickListener listener) {
            if (!TextUtils.isEmpty(text)) {
                Button button = new Button(context);
                button.setText(text);
                button.setOnClickListener(listener);
                root.addView(button);
            }
        }

        /** Builds and shows the dialog. */
        public Dialog2 build() {
            // A theme id of 0 lets Dialog take the context's default dialog theme.
            Dialog2 dialog = new Dialog2(context, 0);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            addText(root, title);
            addText(root, message);
            addText(root, subtitle);
            addText(root, content);
            // The negative button is added first, so it sits above the positive one in the
            // vertical layout.
            addButton(root, negativeText, negativeListener);
            addButton(root, positiveText, positiveListener);
            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            // The dialog is shown here, so the caller gets it already visible, and build must run
            // on the UI thread.
            dialog.show();
            return dialog;
        }
    }
}
