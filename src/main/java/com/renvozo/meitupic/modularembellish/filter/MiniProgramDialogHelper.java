/*
 * Shows a one-time dialog whose confirm button opens an official account through ShareHelper.
 * showIfNeeded checks the locale, that the app is installed, a static in-process flag, a persisted
 * config flag and that the user is not new. It clears both flags before showing.
 */
package com.renvozo.meitupic.modularembellish.filter;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.LocaleUtils;
import display.DensityUtils;

public class MiniProgramDialogHelper {

    /**
     * Guards against a second showing within the same process, on top of the persisted flag.
     */
    private static boolean dialogShown;

    private static void onConfirmClick(Activity activity, Dialog dialog, View v) {
        ShareHelper.openWeixinOfficialAccount(activity);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static void showDialog(Activity activity) {
        View view = View.inflate(activity, R.layout.meitu_app__mini_program_dialog_content_view_layout, null);
        // Fixed 312 by 298 dp content area, converted to pixels, with a styled close button.
        Dialog dialog = new CommonAlertDialog.Builder(activity)
                .setShowCloseButtonWithStyle(true, CommonAlertDialog.CLOSE_BTN_STYLE.STYLE2)
                .setCustomViewWithSize(view, DensityUtils.dip2px(312.0f), DensityUtils.dip2px(298.0f))
                .create();
        TextView btn = view.findViewById(R.id.btn_go);
        btn.setOnClickListener(v -> onConfirmClick(activity, dialog, v));
        // Outside taps do not dismiss it; only the close button or the confirm action does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showIfNeeded(@NonNull Activity activity) {
        AppConfig config = AppConfig.getInstance();
        if (LocaleUtils.isChinese()
                && ShareHelper.isWeixinInstalled(activity)
                && !dialogShown
                && config.shouldShowMiniProgramDialog(activity.getApplicationContext())
                && !config.isNewUser(activity.getApplicationContext())) {
            // Both flags are cleared before showing, so closing without confirming still prevents
            // the dialog from appearing again.
            dialogShown = true;
            config.setShowMiniProgramDialog(activity.getApplicationContext(), false);
            showDialog(activity);
        }
    }
}
