/*
 * Stores and shows the cloud-processing consent prompt for the AI feature. The two flags live in
 * preferences. showCloudAgreementDialog builds the prompt and reports a show event. On agree, it
 * calls setCloudServiceEnabled(false), which clears the should-show flag so that
 * shouldShowCloudAgreement later returns false, and then passes the click on to the caller's
 * listener.
 */
package com.renvozo.util;

import android.content.Context;
import android.content.DialogInterface;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import app.prefs.PreferenceUtils;

public class AiCloudAgreementDialog {
    /**
     * Writes the same value under both keys, so enabling the service also turns the should-show
     * flag back on; a null context writes nothing.
     */
    public static void setCloudServiceEnabled(Context mContext, boolean enable) {
        if (mContext == null) {
            return;
        }
        setShouldShowCloudAgreement(mContext, enable);
        PreferenceUtils.putBoolean(mContext, "SP_KEY_SERIVECE_SWITCH_STATUS", enable);
    }

    public static boolean shouldShowCloudAgreement(Context mContext) {
        if (mContext == null) {
            return false;
        }
        // Defaults to true, so the prompt stays due until something stores false.
        return PreferenceUtils.getBoolean(mContext, "SP_KEY_SHOULDSHOWCLOUDAG", true);
    }

    public static void setShouldShowCloudAgreement(Context mContext, boolean shouldShow) {
        if (mContext == null) {
            return;
        }
        PreferenceUtils.putBoolean(mContext, "SP_KEY_SHOULDSHOWCLOUDAG", shouldShow);
    }

    public static void showCloudAgreementDialog(Context context, DialogInterface.OnClickListener cancelItem, DialogInterface.OnClickListener confirmItem) {
        CommonAlertDialog.Builder alertDialog = new CommonAlertDialog.Builder(context);
        alertDialog.setMessage(R.string.magic_photo_upload_cloud_agreement);
        alertDialog.setNegativeButton(R.string.magic_photo_upload_cloud_agreement_later_on, cancelItem);
        alertDialog.setPositiveButton(R.string.meitu_app__gdpr_dialog_fragment_agree, (dialog, which) -> onAgreeClicked(context, confirmItem, dialog, which));
        final CommonAlertDialog dialog = alertDialog.createWithStyle(1);
        dialog.show();

        // The show event is reported after show() returns, once per call, tagged with this
        // feature's source value.
        EventReporter.onEvent("zaldemex_per_show", "来源", "美图AI", EventType.AUTO);
    }

    private static void onAgreeClicked(Context context, DialogInterface.OnClickListener confirmItem, DialogInterface dialog, int which) {
        setCloudServiceEnabled(context, false);
        confirmItem.onClick(dialog, which);
        EventReporter.onEvent("zaldemex_per_show_ok", "来源", "美图AI");
    }
}
