/*
 * Shows a photo error dialog that has a single confirm button. The nested builder inflates the
 * layout, passes its cancel settings (both true as set) to the dialog and wires the button to
 * dismiss it.
 */
package account.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.renvozo.library.account.R;

import gf.Dialog2;

public class PhotoErrorDialog extends Dialog2 {
    public PhotoErrorDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class PhotoErrorDialogBuilder {
        private Context context;
        private boolean cancelable = true;
        private boolean cancelOnTouchOutside = true;

        public PhotoErrorDialogBuilder(Context context) {
            this.context = context;
        }

        public PhotoErrorDialog create() {
            // The layout is inflated without a parent, so it takes no parent layout parameters
            // before setContentView attaches it.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            final PhotoErrorDialog dialog = new PhotoErrorDialog(context, R.style.AccountMDDialog_Compat_Alert);
            View layout = inflater.inflate(R.layout.accountsdk_dialog_photo_error, null);
            layout.findViewById(R.id.account_dialog_confirm_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog variable is final, which lets the click listener capture it; a
                    // tap only dismisses it and takes no other action.
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
