/*
 * Decides whether the user agreement dialog must be shown and shows it with tappable terms and
 * privacy links. It then records the answer in preferences, turns on analytics privacy switches
 * and calls AgreementListener.onAccepted. Static methods read and write the stored flags, while
 * each instance runs one dialog flow for a Context that must be an Activity. The dialogHandled
 * flag links the button handlers to the dismiss listener: a button sets it, the dismissal that
 * follows clears it, and a dismissal without a button press finishes the Activity. Outside the
 * China region, declining opens a notice dialog whose only button reopens the agreement dialog.
 */
package useragreement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.renvozo.framework.R;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.gdpr.RegionUtils;
import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.framework.web.MTCommonWebView;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;

import app.net.params.CommonParams;
import app.config2.PrivacyHelper;
import app.prefs.PreferenceUtils;
import clickutil.RapidActionGuard;

public class UserAgreementHelper {

    private Context context;
    /**
     * Set by a button handler just before its dialog closes; handleDismiss clears it, or finishes
     * the Activity when it was not set.
     */
    private boolean dialogHandled = false;
    private AgreementListener callback;

    //是否接受了用户协议
    private static final String SP_USER_AGREEMENT_KEY = "sp_user_agreement_key";
    /**
     * True after agreeing and false after declining in China; readers default to false when it was
     * never written.
     */
    private static final String SP_USER_AGREEMENT_DIALOG_STATISTIC_KEY = "sp_user_agreement_dialog_statistic_key";
    /**
     * Written only through setAgreementCounted.
     */
    private static final String SP_USER_AGREEMENT_DIALOG_COUNTED_STATISTIC_KEY = "sp_user_agreement_dialog_counted_statistic_key";
    //是否已弹出用户协议
    private static final String SP_USER_AGREEMENT_DIALOG_SHOW_KEY = "SP_USER_AGREEMENT_DIALOG_SHOW_KEY";

    public interface AgreementListener {
        void onAccepted();
    }

    public UserAgreementHelper(Context context, AgreementListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 记录GDPR开关是否允许初始化友盟
     */
    public static void initAnalyticsIfAllowed() {
        // Only writes a log entry, at level 1 when GdprUtils.shouldShowGuide() is true and at
        // level 4 otherwise; it starts nothing itself.
        if (GdprUtils.shouldShowGuide()) {
            PugLog.recordLevel1(GdprUtils.TAG, "initUmeng");
        } else {
            PugLog.recordLevel4(GdprUtils.TAG, "GDPR开关用户禁止，不初始化友盟");
        }
    }

    /**
     * Reads the statistic flag that the dialog buttons write; false if neither button was ever
     * pressed.
     */
    public static boolean isStatisticRecorded() {
        return PreferenceUtils.getBoolean4(BaseApplication.getBaseApplication()
                , SP_USER_AGREEMENT_DIALOG_STATISTIC_KEY
                , false);
    }

    /**
     * 标记该用户协议的统计状态
     *
     * @param isCounted 是否已计入统计
     */
    public static void setAgreementCounted(boolean isCounted) {
        PreferenceUtils.putBoolean3(BaseApplication.getBaseApplication()
                , SP_USER_AGREEMENT_DIALOG_COUNTED_STATISTIC_KEY
                , isCounted);
    }

    /**
     * @return 非中国大陆地区，或已标记计入统计时为 true
     */
    public static boolean isAgreementCounted() {
        return !RegionUtils.INSTANCE.isChina()
                || PreferenceUtils.getBoolean4(BaseApplication.getBaseApplication()
                    , SP_USER_AGREEMENT_DIALOG_COUNTED_STATISTIC_KEY
                    , false);
    }

    /**
     * Returns whether the user has already answered the user agreement dialog.
     *
     * @return true if {@link #SP_USER_AGREEMENT_KEY} has been stored
     */
    public static boolean isUserAgreementAccepted() {
        // Tests whether the key is present, not its value, so a false stored by declining in China
        // still counts; after a China user declines, this returns true.
        return PreferenceUtils.containsKey(BaseApplication.getBaseApplication()
                , SP_USER_AGREEMENT_KEY);
    }

    /**
     * Returns whether the user agreement dialog needs to show.
     * For China region, true if SharedPreferences key {@link #SP_USER_AGREEMENT_KEY} is absent
     * For other region, true if {@link PrivacyHelper#isPrivacyAgreed()} returns false
     */
    public static boolean needShowUserAgreement() {
        boolean needShowUserAgreementDialog;

        // Because of that presence test, a stored decline also makes this return false in China,
        // so the dialog is not requested again.
        if (RegionUtils.INSTANCE.isChina()) {
            needShowUserAgreementDialog = !UserAgreementHelper.isUserAgreementAccepted();
        } else {
            needShowUserAgreementDialog = !PrivacyHelper.isPrivacyAgreed();
        }

        PugLog.recordLevel1("UserAgreementHelper", "needShowUserAgreementDialog = " + needShowUserAgreementDialog);
        return needShowUserAgreementDialog;
    }

    /**
     * The message links come from buildClickableAgreement, which yields null when either link text
     * is missing from the message string.
     */
    public void showAgreementDialog() {
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(context);
        builder.setRichMessageText(buildClickableAgreement(
                context.getString(R.string.meitu_app__topview_user_agreement_message)));
        builder.setRichMessage(true);
        builder.setTitle(R.string.meitu_app_topview_user_agreement_title);
        builder.setNegativeButton(R.string.meitu_app__gdpr_dialog_fragment_disagree,
                (dialog, which) -> onDisagreeClicked(dialog, which));
        builder.setPositiveButton(R.string.meitu_app_topview_user_agreement_agree,
                (dialog, which) -> onAgreeClicked(dialog, which));
        // Outside taps are turned off; any dismissal not caused by a button is treated by
        // handleDismiss as leaving.
        builder.setCanceledOnTouchOutside(false);

        CommonAlertDialog dialog = builder.create();
        // The flag this listener checks is set by the button handlers, so those handlers must run
        // before it.
        dialog.setOnDismissListener(dialogInterface -> onDismissed(dialogInterface));
        dialog.show();
    }

    private void onDisagreeClicked(DialogInterface dialogInterface, int which) {
        // On the channel checked here, declining ends the process at once and nothing is stored.
        if (AppConfig.isMeitumiuiChannel()) {
            System.exit(0);
        } else {
            this.dialogHandled = true;
            // In China, declining is stored as an answer (agreement key false), and the flow
            // continues through onAccepted as it does after agreeing, with fewer analytics
            // switches on.
            if (RegionUtils.INSTANCE.isChina()) {
                PreferenceUtils.putBooleanCommit(BaseApplication.getBaseApplication(),
                        SP_USER_AGREEMENT_DIALOG_SHOW_KEY, true);
                PreferenceUtils.putBooleanCommit(BaseApplication.getBaseApplication(),
                        SP_USER_AGREEMENT_KEY, false);
                PreferenceUtils.putBoolean3(BaseApplication.getBaseApplication(),
                        SP_USER_AGREEMENT_DIALOG_STATISTIC_KEY, false);
                this.dialogHandled = true;

                MTCommonWebView.initWebH5Config();
                notifyAgreementAccepted();
            } else {
                // Nothing is stored here, so the agreement stays unanswered and the notice dialog
                // leads back to the agreement dialog.
                showNoticeDialog();
            }
            // Both decline paths that do not exit still enable the GID controls and report granted
            // permissions.
            Teemo.setPrivacyControl(PrivacyControl.C_GID, true);
            Teemo.setPrivacyControl(PrivacyControl.C_GID_STATUS, true);
            Teemo.onAppGrantedPermissions();
        }
    }

    private void onAgreeClicked(DialogInterface dialogInterface, int which) {
        // The two agreement flags are committed before any of the analytics setup below runs.
        PreferenceUtils.putBooleanCommit(BaseApplication.getBaseApplication(),
                SP_USER_AGREEMENT_DIALOG_SHOW_KEY, true);
        PreferenceUtils.putBooleanCommit(BaseApplication.getBaseApplication(),
                SP_USER_AGREEMENT_KEY, true);
        PreferenceUtils.putBoolean3(BaseApplication.getBaseApplication(),
                SP_USER_AGREEMENT_DIALOG_STATISTIC_KEY, true);
        CommonParams.initStatics();
        Teemo.setAllPrivacyControlls(true);
        // Location and Wi-Fi switches are turned on only in China; the network switch is turned on
        // in every region.
        if (RegionUtils.INSTANCE.isChina()) {
            Teemo.switchOn(new Switcher[]{Switcher.LOCATION});
            Teemo.switchOn(new Switcher[]{Switcher.WIFI});
        }
        Teemo.switchOn(new Switcher[]{Switcher.NETWORK});
        TeemoContext.setAllowAutoFetchLocation(true);
        Teemo.setPrivacyControl(PrivacyControl.C_GID, true);
        Teemo.setPrivacyControl(PrivacyControl.C_GID_STATUS, true);
        Teemo.setPrivacyControl(PrivacyControl.C_ANDROID_ID, true);
        Teemo.onAppGrantedPermissions();
        // Set before the callback so the dismissal that follows the button press does not finish
        // the Activity.
        this.dialogHandled = true;
        initAnalyticsIfAllowed();
        MTCommonWebView.initWebH5Config();
        notifyAgreementAccepted();
    }

    private void onDismissed(DialogInterface dialogInterface) {
        handleDismiss();
    }

    /**
     * Clears the flag so the next dialog starts unhandled: agreeing sets it to true and the
     * dismissal resets it to false. A dismissal with the flag false finishes the host, which
     * requires context to be an Activity.
     */
    private void handleDismiss() {
        if (this.dialogHandled) {
            this.dialogHandled = false;
        } else {
            ((Activity) this.context).finish();
        }
    }

    private void notifyAgreementAccepted() {
        if (callback != null) {
            callback.onAccepted();
        }
    }

    /**
     * Its single button sets the flag and reopens the agreement dialog; any other dismissal
     * finishes the Activity through handleDismiss.
     */
    private void showNoticeDialog() {
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(this.context);
        builder.setRichMessageText(buildClickableAgreement(
                context.getString(R.string.meitu_app_topview_user_agreement_notify)));
        builder.setRichMessage(true);
        builder.setTitle(R.string.meitu_app_topview_user_agreement_title);
        builder.setPositiveButton(R.string.meitu_camera__multi_picture_select_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserAgreementHelper.this.dialogHandled = true;
                showAgreementDialog();
            }
        });
        builder.setCanceledOnTouchOutside(false);
        CommonAlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handleDismiss();
            }
        });
        dialog.show();
    }


    private SpannableString buildClickableAgreement(String message) {
        String scheme = BaseApplication.getBaseApplication().getResources()
                .getString(R.string.meitu_app_topview_user_scheme);
        String privacy = BaseApplication.getBaseApplication().getResources()
                .getString(R.string.meitu_app_topview_user_privacy);

        // Only the first occurrence of each link text gets a span.
        int schemeStartIndex = message.indexOf(scheme);
        int privacyStartIndex = message.indexOf(privacy);
        // If either text is absent, no spans are built and null goes to the dialog builder.
        if (schemeStartIndex < 0 || privacyStartIndex < 0) {
            return null;
        }

        // Each span covers start to start + length; a 5-character link found at index 10 spans 10
        // to 15. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
        SpannableString spannableString = new SpannableString(message);
        // The terms link opens the agreement page without an anchor.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openAgreementPage(false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                //去除超链接的下划线
                ds.setUnderlineText(false);
            }
        }, schemeStartIndex, schemeStartIndex + scheme.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The privacy link opens the same page with an anchor.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openAgreementPage(true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                //去除超链接的下划线
                ds.setUnderlineText(false);
            }
        }, privacyStartIndex, privacyStartIndex + privacy.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * @param hasAnchor 为 true 时取 url 中最后一个 "=" 之后的内容作为页面锚点
     */
    private void openAgreementPage(boolean hasAnchor) {
        // Taps that RapidActionGuard reports as too quick are dropped, so a double tap does not
        // open two pages.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        Intent intent = new Intent(context, WebviewH5Activity.class);
        String url;
        String anchor = null;
        // The URL depends on the channel and, for the Google channel, on whether the user is in
        // the GDPR region.
        if (AppConfig.isGoogleChannel()) {
            if (GdprUtils.isInGdprRegion()) {
                url = context.getString(R.string.meitu_app__url_user_permission_google_gdpr);
            } else {
                url = context.getString(R.string.meitu_app__url_user_permission_google_topview);
            }
        } else {
            url = context.getString(R.string.meitu_app__url_user_permission_topview);
        }

        if (hasAnchor) {
            // Takes the text after the last '='; a URL ending in 'lang=en' gives 'en'. With no '='
            // at all, lastIndexOf gives -1 and the whole URL becomes the anchor.
            anchor = url.substring(url.lastIndexOf("=") + 1);
        }

        // An anchor 'en' yields url + '#en-policy'; a URL ending in '=' leaves the anchor empty,
        // so the plain URL is used.
        intent.putExtra("EXTRA_ONLINE_HTML_FILE", hasAnchor && !TextUtils.isEmpty(anchor) ? url + "#" + anchor + "-policy" : url);
        // The title is passed as a string resource id, not as text.
        intent.putExtra("tag_key_title_content", R.string.meitu_app__user_permission);
        intent.putExtra("EXTRA_NEED_CACHE", false);
        context.startActivity(intent);
    }

}
