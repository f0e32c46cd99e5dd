/*
 * Same consent prompt as AiCloudAgreementDialog, but with its own preference keys and analytics
 * source for the magic-photo feature. showCloudAgreementDialog picks the message and negative
 * label by isWifi and sends a back-press cancel to the same cancel listener. On agree, it clears
 * the should-show flag through setCloudServiceEnabled(false) before calling the caller's listener.
 */
package com.renvozo.util;

import android.content.Context;
import android.content.DialogInterface;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import app.prefs.PreferenceUtils;

public class MagicPhotoCloudDialog {
    public static void setCloudServiceEnabled(Context context, boolean enable) {
        if (context == null) {
            return;
        }

        // One value goes to both keys, so enabling the service also makes the prompt due again.
        setShouldShowCloudAgreement(context, enable);
        PreferenceUtils.putBoolean(context, "SP_KEY_MAGIC_PHOTO_SERIVECE_SWITCH_STATUS", enable);
    }

    public static boolean shouldShowCloudAgreement(Context mContext) {
        if (mContext == null) {
            return false;
        }
        return PreferenceUtils.getBoolean(mContext, "SP_KEY_MAGIC_PHOTO_SHOULDSHOWCLOUDAG", true);
    }

    public static void setShouldShowCloudAgreement(Context mContext, boolean shouldShow) {
        if (mContext == null) {
            return;
        }
        PreferenceUtils.putBoolean(mContext, "SP_KEY_MAGIC_PHOTO_SHOULDSHOWCLOUDAG", shouldShow);
    }

    public static void showCloudAgreementDialog(Context context, boolean isWifi, DialogInterface.OnClickListener cancelItem, DialogInterface.OnClickListener confirmItem) {
        // 创建对话框
        CommonAlertDialog.Builder alertDialog = new CommonAlertDialog.Builder(context);
        // isWifi changes only the message and the negative-button text; both branches hand the
        // negative button to cancelItem.
        if (isWifi) {
            alertDialog.setMessage(R.string.magic_photo_upload_cloud_agreement);
            alertDialog.setNegativeButton(R.string.magic_photo_upload_cloud_agreement_later_on, cancelItem);
        } else {
            alertDialog.setMessage(R.string.magic_photo_upload_cloud_agreement_optional);
            alertDialog.setNegativeButton(R.string.meitu_cloud__agreenment_refuse, cancelItem);
        }
        alertDialog.setPositiveButton(R.string.meitu_app__gdpr_dialog_fragment_agree, (dialog, which) -> onAgreeClicked(context, confirmItem, dialog, which));
        final CommonAlertDialog dialog = alertDialog.createWithStyle(1);
        // A back press reaches cancelItem with which set to 0 rather than a button constant, so
        // listeners that switch on which must handle 0.
        dialog.setOnCancelListener((dialog1) -> onCancelClicked(cancelItem, dialog1));
        dialog.show();

        EventReporter.onEvent("zaldemex_per_show", "来源", "魔法照片", EventType.AUTO);
    }

    private static void onCancelClicked(DialogInterface.OnClickListener cancelItem, DialogInterface dialog1) {
        cancelItem.onClick(dialog1, 0);
    }

    private static void onAgreeClicked(Context context, DialogInterface.OnClickListener confirmItem, DialogInterface dialog, int which) {
        // Agreeing stores false under both keys, so shouldShowCloudAgreement returns false
        // afterwards.
        setCloudServiceEnabled(context, false);
        confirmItem.onClick(dialog, which);
        EventReporter.onEvent("zaldemex_per_show_ok", "来源", "魔法照片");
    }
}
