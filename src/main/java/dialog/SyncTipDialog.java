/*
 * A small dialog built in code with a message and one button. The Builder only carries a click
 * listener, and the private constructor lays out the views. A button tap dismisses the dialog
 * before calling the listener, while back or a touch outside closes it without calling the
 * listener.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.mtcommunity.R;

/**
 * One-time tip on the user's own page: profile changes are synced to the account. Its button
 * hands over to the caller (the profile editor) and closes the tip; back or outside only closes.
 */
public class SyncTipDialog extends Dialog {

    public interface ClickListener {
        void onClick();
    }

    private SyncTipDialog(Context context, ClickListener listener) {
        super(context);
        // Converts 16dp to pixels and truncates: at a density of 2.0 this is 32, and at 1.33 it is
        // 21.28, cut to 21.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(context);
        message.setText(R.string.community_sync_tip_message);
        content.addView(message);
        Button edit = new Button(context);
        edit.setText(R.string.community_sync_tip_edit);
        // Dismisses first, so the tip is already closing when the listener runs, and a null
        // listener only closes it.
        edit.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClick();
            }
        });
        content.addView(edit);
        setContentView(content);
        setCanceledOnTouchOutside(true);
    }

    public static class Builder {
        private final Context context;
        private ClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setClickListener(ClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog with the listener set at that moment.
         */
        public SyncTipDialog create() {
            return new SyncTipDialog(context, listener);
        }
    }
}
