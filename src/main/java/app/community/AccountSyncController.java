/*
 * Keeps a global account-sync flag in a preferences file named "AccountSyncController" and uses it
 * to gate one-time prompts for each user. The flag is written by applyAccountSyncFromResponse from
 * a server response and read by the static getter. Instances bind an activity and a uid, and
 * append the uid to the flag keys so each account gets its own first-time state. Each per-user
 * check returns or shows its prompt once, then stores false.
 */
package app.community;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;

import app.prefs.PreferenceUtils;

import dialog.SyncTipDialog;

public class AccountSyncController {

    /**
     * Any integer other than 1 in this response field turns sync off.
     */
    private static final String ACCOUNT_SYNC = "account_sync"; // 是否同步修改 0-不同步 1-同步
    private static final String KEY_SYNC_ACCOUNT = "KEY_SYNC_ACCOUNT"; // 保存是否同步修改
    private static final String KEY_EDIT_PAGE = "KEY_EDIT_PAGE"; // 按用户保存资料编辑页是否首次进入
    private static final String KEY_USER_MAIN = "KEY_USER_MAIN"; // 按用户保存个人中心提示是否首次展示
    private Activity mActivity;
    private long mUid;

    public AccountSyncController(Activity activity, long uid) {
        mActivity = activity;
        mUid = uid;
    }

    public static boolean isAccountSyncEnabled() {
        SharedPreferences publicPrefs = PreferenceUtils
                .getPrefs(BaseApplication.getApplication().getApplicationContext(), "AccountSyncController");
        // This is false until a response or caller has stored a value.
        return PreferenceUtils.getBooleanPrefsWithDefault(publicPrefs, KEY_SYNC_ACCOUNT, false);
    }

    public static void setAccountSyncEnabled(boolean sync) {
        SharedPreferences publicPrefs = PreferenceUtils
                .getPrefs(BaseApplication.getApplication().getApplicationContext(), "AccountSyncController");
        PreferenceUtils.putBooleanPrefs(publicPrefs, KEY_SYNC_ACCOUNT, sync);
    }

    public static void applyAccountSyncFromResponse(ResponseBean responseBean) {
        if (responseBean == null) {
            return;
        }
        JsonElement responseData = responseBean.getData();
        if (responseData != null) {
            // Gson's getAsJsonObject throws if data is not a JSON object, and getAsInt throws if
            // the field is not numeric.
            JsonObject data = responseData.getAsJsonObject();
            if (data.has(ACCOUNT_SYNC)) {
                setAccountSyncEnabled(data.get(ACCOUNT_SYNC).getAsInt() == 1);
            }
        }
    }

    /**
     * Returns true only on the first call for this uid while sync is enabled. When sync is off it
     * returns false without touching the flag, so the first-time state is kept until sync is
     * turned on.
     */
    public boolean consumeEditPageFlag() {
        boolean isEditPageFlow = false;
        if (isAccountSyncEnabled()) {
            SharedPreferences publicPrefs = PreferenceUtils.getPrefs(BaseApplication.getApplication(),
                    "AccountSyncController");
            isEditPageFlow = PreferenceUtils
                    .getBooleanPrefsWithDefault(publicPrefs, KEY_EDIT_PAGE + mUid, true);

            // This clears the flag right after reading, so the next call for this uid returns
            // false.
            PreferenceUtils.putBooleanPrefs(publicPrefs, KEY_EDIT_PAGE + mUid, false);
        }

        return isEditPageFlow;
    }

    public void showUserMainTipIfNeeded() {
        if (isAccountSyncEnabled()) {
            SharedPreferences publicPrefs = PreferenceUtils.getPrefs(BaseApplication.getApplication(),
                    "AccountSyncController");
            boolean isPage = PreferenceUtils
                    .getBooleanPrefsWithDefault(publicPrefs, KEY_USER_MAIN + mUid, true);
            if (isPage) {
                new SyncTipDialog.Builder(mActivity)
                        .setClickListener(new SyncTipDialog.ClickListener() {
                            @Override
                            public void onClick() {
                                // Tapping the dialog opens account editing in the bound activity.
                                AccountLoginHelper.startAccountEdit(mActivity);
                            }
                        })
                        .create()
                        .show();

                // The flag is cleared as soon as the dialog is shown, whether or not the user taps
                // it, so the tip appears at most once per uid.
                PreferenceUtils.putBooleanPrefs(publicPrefs, KEY_USER_MAIN + mUid, false);
            }
        }
    }
}
