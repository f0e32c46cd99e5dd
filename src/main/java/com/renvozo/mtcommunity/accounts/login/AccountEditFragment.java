/*
 * Lets the signed-in user edit a profile and save it to the server: name, description and gender
 * here, plus avatar, region and birthday values that isUserChanged also compares. setupViews binds
 * the views, and refreshUserInfoViews fills them from the inherited user bean. The gender listener
 * and onLocationResolved copy edits back into that bean and raise the modified and changed flags.
 * snapshotUser records a copy after creation, after hiding and after each successful save, and
 * isUserChanged compares against it. Saving runs through onLocationResolved, which uploads a newly
 * cropped avatar first when avatarEdited is set and then calls saveUserInfo; handleBackPressed
 * uses the same flags to decide whether to confirm before leaving.
 */
package com.renvozo.mtcommunity.accounts.login;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.codingUtil.CharLengthUtil;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.accounts.setting.PickPopupWindow;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtcommunity.publish.PuffUploader;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.meitu.UploadReportUtils;

import app.community.AccountSyncController;
import app.database.CommunityDatabase;
import analytics.report.StatisticsManager;
import clickutil.RapidActionGuard;
import device.puff.PuffStatistics;
import logging.Logger2;
import toast.ToastUtil;
import utils.NetworkUtils;

import java.util.Calendar;

public class AccountEditFragment extends BaseProfileInfoFragment {
    
    private static final String TAG5 = AccountEditFragment.class.getName();
    private TextView mtIdText;
    private EditText nameEdit;
    protected EditText descEdit;
    protected RadioButton maleRadio;
    protected RadioButton femaleRadio;
    private View mtIdRow;
    private View cutLine;
    /**
     * Created lazily on the first update tap with the uid the user had then, and reused for later
     * taps.
     */
    private AccountSyncController tipChecker;
    /**
     * Copy of user taken by snapshotUser; isUserChanged compares against it to find edits not
     * reflected in the flags.
     */
    private UserBean originalUser;

    /**
     * The flags are raised only when the stored gender is null or is the other value, so
     * re-checking the current gender marks nothing. For example, with gender "m", checking female
     * sets both flags and stores "f". refreshUserInfoViews calls setChecked, so this listener also
     * runs during a refresh whenever a button's checked state flips.
     */
    private CompoundButton.OnCheckedChangeListener genderListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Whichever text field has focus loses it first; when neither does, descEdit is passed
            // and just has its focus cleared.
            hideKeyboard(nameEdit.isFocused() ? nameEdit : descEdit);
            int viewId = buttonView.getId();

            if (viewId == R.id.rb_male && isChecked) {
                if (user.getGender() == null || user.getGender().equals("f")) {
                    changed = true;
                    modified = true;
                }
                user.setGender("m");

            } else if (viewId == R.id.rb_female && isChecked) {
                if (user.getGender() == null || user.getGender().equals("m")) {
                    changed = true;
                    modified = true;
                }
                user.setGender("f");
            }

        }
    };

    /**
     * Trims before testing, so a name of only spaces, such as "   ", shows the empty-name toast
     * and returns false.
     */
    private boolean checkNameNotEmpty() {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showShortToast(getString(R.string.meitu_account_name_empty));
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        // Inflated with no parent, so the layout's root layout parameters are not applied here.
        return inflater.inflate(R.layout.fragment_account_edit, null);
    }

    @Override
    protected void setupViews(View fragmentRootView) {
        TextView titleTv = fragmentRootView.findViewById(R.id.tv_toolbar_title);
        titleTv.setText(getString(R.string.account_edit_info));

        mtIdText = fragmentRootView.findViewById(R.id.tv_id);
        mtIdRow = fragmentRootView.findViewById(R.id.rl_mt_id);
        cutLine = fragmentRootView.findViewById(R.id.cut_line_id);
        nameEdit = fragmentRootView.findViewById(R.id.et_name);
        descEdit = fragmentRootView.findViewById(R.id.et_desc);
        fragmentRootView.findViewById(R.id.tv_toolbar_left_navi).setOnClickListener(this);
        fragmentRootView.findViewById(R.id.btn_update).setOnClickListener(this);
        fragmentRootView.findViewById(R.id.rl_birth).setOnClickListener(this);
        fragmentRootView.findViewById(R.id.rl_region).setOnClickListener(this);
        fragmentRootView.findViewById(R.id.rl_header).setOnClickListener(this);
        fragmentRootView.findViewById(R.id.rl_sex).setOnClickListener(this);
        fragmentRootView.findViewById(R.id.rl_sign).setOnClickListener(this);
        // Caps the description at 50 as measured by CharLengthUtil; the name field gets no such
        // watcher in this file.
        descEdit.addTextChangedListener(new TextLengthLimitWatcher(descEdit, 50));
        femaleRadio = fragmentRootView.findViewById(R.id.rb_female);
        maleRadio = fragmentRootView.findViewById(R.id.rb_male);
        maleRadio.setOnCheckedChangeListener(genderListener);
        femaleRadio.setOnCheckedChangeListener(genderListener);
        fragmentRootView.findViewById(R.id.rl_mt_id).setOnClickListener(this);
    }

    @Override
    protected void refreshUserInfoViews() {
        super.refreshUserInfoViews();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The bean can be absent before it is loaded; the views are then left as they are.
                if (user == null) {
                    return;
                }

                if (descEdit != null) {
                    descEdit.setText(user.getDesc() == null ? "" : user.getDesc());
                    descEdit.clearFocus();
                }

                // An empty screen name leaves the field's current text untouched, and the cursor
                // is placed after the name.
                if (nameEdit != null && !TextUtils.isEmpty(user.getScreen_name())) {
                    nameEdit.setText(user.getScreen_name());
                    nameEdit.setSelection(user.getScreen_name().length());
                }
                mtIdText.setText(String.valueOf(user.getUid()));

                // A uid of 0 hides the id row and its divider.
                if (user.getUid() == 0) {
                    cutLine.setVisibility(View.GONE);
                    mtIdRow.setVisibility(View.GONE);
                } else {
                    cutLine.setVisibility(View.VISIBLE);
                    mtIdRow.setVisibility(View.VISIBLE);
                }

                // A null gender shows as male, and any value other than "m" shows as female.
                boolean isMale = user.getGender() == null || user.getGender().equals("m");
                maleRadio.setChecked(isMale);
                femaleRadio.setChecked(!isMale);
            }
        });

    }

    /**
     * Save path. It stops early when the location is not ready, the network is down or the name is
     * blank. Otherwise it writes the typed name and description into user, raising the flags when
     * they differ from the bean's values. If nothing differs from the flags or the snapshot, it
     * refreshes, reports false to the callback and returns; otherwise it saves.
     */
    @Override
    protected void onLocationResolved() {
        if (!checkLocationReady()) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showShortToast(getString(R.string.community_net_error));
            hideProgress();
            return;
        }

        if (!checkNameNotEmpty()) {
            return;
        }

        // Compared untrimmed, so "Ann " against "Ann" counts as a change and is stored with the
        // trailing space.
        String inputName = nameEdit.getText().toString();
        String originName = user.getScreen_name();
        if (TextUtils.isEmpty(inputName) && !TextUtils.isEmpty(originName)) {
            modified = true;
            changed = true;
        } else if (!TextUtils.isEmpty(inputName)) {
            if (!inputName.equals(originName)) {
                modified = true;
                changed = true;
            }
        }
        user.setScreen_name(inputName);

        String inputDesc = descEdit.getText().toString();
        String originDesc = user.getDesc();
        if (TextUtils.isEmpty(inputDesc) && !TextUtils.isEmpty(originDesc)) {
            modified = true;
            changed = true;
        } else if (!TextUtils.isEmpty(inputDesc)) {
            if (!inputDesc.equals(originDesc)) {
                modified = true;
                changed = true;
            }
        }
        user.setDesc(inputDesc);

        // Both checks are needed: the flags cover edits made in this pass, and isUserChanged
        // covers region, birthday, avatar and other fields compared with the snapshot.
        if (!modified && !isUserChanged()) {
            refreshUserInfoViews();
            if (callback != null) {
                callback.onCheckFinished(false);
            }
            hideProgress();
            return;
        }
        showProcessing();
        if (avatarEdited) {
            uploadAvatar(croppedPath, new PuffModels.UploadCallback() {
                @Override
                public void onProgress(String path, long p, double pro) {
                }

                @Override
                public void onComplete(PuffModels.UploadResult result, PuffStatistics statistics) {
                    // The upload can finish after the fragment has left its activity; nothing is
                    // touched then, not even the result dispatch.
                    if (getActivitySafely() == null) {
                        return;
                    }
                    // On failure only the progress is hidden, so avatarEdited stays set and the
                    // next save retries the upload.
                    if (result == null || !result.isSuccess()) {
                        hideProgress();
                    } else {
                        avatarEdited = false;
                        changed = true;
                        // The URL comes from the upload response, and the profile is saved only
                        // after it is set, so buildParams can include it.
                        avatarUrl = result.response.toString();
                        Logger2.i(TAG5, "onSuccess : " + croppedPath + "/" + avatarUrl);
                        saveUserInfo();
                    }
                    // Reported after either branch, with croppedPath as the key.
                    PuffUploader.dispatchResult(croppedPath, UploadReportUtils.toReportJson(statistics));
                }

                @Override
                public void onStart(PuffBean puffBean) {
                }
            });
        } else {
            saveUserInfo();
        }
    }

    @Override
    public void onHideHook() {
        // Reloads from the account helper's current user, which discards unsaved edits, and
        // retakes the snapshot so later comparisons start from the reloaded values.
        user = UserBean.copy(AccountLoginHelper.getCurrentUserBean());
        snapshotUser();
        refreshUserInfoViews();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Taps that RapidActionGuard treats as too fast are ignored before any other work,
        // including hiding the keyboard.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }

        hideKeyboard(nameEdit.isFocused() ? nameEdit : descEdit);
        final Activity activity = getActivitySafely();
        if (activity == null) {
            return;
        }

        if (id == R.id.rl_header || id == R.id.improve_iv_header) {
            PickPopupWindow.create(activity).show();

        } else if (id == R.id.btn_update) {
            // Click statistics are sent only when AppConfig.isTestingEnabled() returns true; the
            // button number tells the three toolbar actions apart.
            if (AppConfig.isTestingEnabled()) {
                JsonObject params = new JsonObject();
                params.addProperty("page", 4);
                params.addProperty("button", 403);
                StatisticsManager.getInstance().onEvent("community/click", params);
            }

            if (tipChecker == null) {
                tipChecker = new AccountSyncController(getHostActivity(), user.getUid());
            }
            // When consumeEditPageFlag returns true, the save waits for the dialog: OK continues
            // into onLocationResolved and Cancel does nothing.
            if (tipChecker.consumeEditPageFlag()) {
                new CommonAlertDialog.Builder(activity)
                        .setTitle(R.string.accountsdk_hint_dialog_title)
                        .setMessage(activity.getString(R.string.accountsdk_hint_dialog_content))
                        .setNegativeButton(R.string.meitu_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onLocationResolved();
                            }
                        })
                        .create()
                        .show();
            } else {
                onLocationResolved();
            }

        } else if (id == R.id.tv_toolbar_left_navi) {
            if (AppConfig.isTestingEnabled()) {
                JsonObject params = new JsonObject();
                params.addProperty("page", 4);
                params.addProperty("button", 402);
                StatisticsManager.getInstance().onEvent("community/click", params);
            }
            handleBackPressed();

        } else if (id == R.id.rl_mt_id) {
            if (AppConfig.isTestingEnabled()) {
                JsonObject params = new JsonObject();
                params.addProperty("page", 4);
                params.addProperty("button", 401);
                StatisticsManager.getInstance().onEvent("community/click", params);
            }
            ClipboardManager cmb = (ClipboardManager) BaseApplication.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the id text as shown in the row, which is the uid set by
            // refreshUserInfoViews.
            cmb.setPrimaryClip(ClipData.newPlainText("mtxx", mtIdText.getText()));
            ToastUtil.showResToast(R.string.community_mt_id_had_copy);

        } else {
            // Clicks on the birth, region, sex and sign rows, and any other view, are handled by
            // the base class.
            super.onClick(v);
        }
    }

    public void handleBackPressed() {
        Activity activity = getActivitySafely();
        if (activity == null) {
            return;
        }

        // hasProfileChanges runs only when both flags are false, because of short-circuit
        // evaluation, and it can write the trimmed name into user.
        if (modified || changed || hasProfileChanges()) {
            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.abandon_change));
            builder.setNegativeButton(R.string.continue_edit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaving inside AccountsInfoActivity switches to the "tag_show" tag, except
                    // when testing is enabled; then, as with any other activity, the activity
                    // finishes. modified is not reset on this path.
                    if (activity instanceof AccountsInfoActivity) {
                        if (AppConfig.isTestingEnabled()) {
                            activity.finish();
                        } else {
                            changed = false;
                            avatarUrl = null;
                            ((AccountsInfoActivity) activity).showTag("tag_show");
                        }
                    } else {
                        activity.finish();
                    }
                }
            });
            builder.createWithStyle(2).show();
        } else {
            // With nothing to discard, the avatar URL and changed flag are cleared before leaving.
            // Here the testing check comes first, so it finishes even an AccountsInfoActivity.
            avatarUrl = null;
            changed = false;
            if (AppConfig.isTestingEnabled()) {
                activity.finish();
            } else if (activity instanceof AccountsInfoActivity) {
                ((AccountsInfoActivity) activity).showTag("tag_show");
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Returns true at the first difference found. For example, an input of " Ann " trims to "Ann";
     * against a stored "Ann" that is no change, so the trimmed name is written back and the
     * description is compared next.
     */
    private boolean hasProfileChanges() {
        String inputName = nameEdit.getText().toString().trim();
        String originName = user.getScreen_name();
        if (TextUtils.isEmpty(inputName) && !TextUtils.isEmpty(originName)) {
            return true;
        } else if (!TextUtils.isEmpty(inputName) && !inputName.equals(originName)) {
            return true;
        }
        user.setScreen_name(inputName);

        String inputDesc = descEdit.getText().toString();
        String originDesc = user.getDesc();
        if (TextUtils.isEmpty(inputDesc) && !TextUtils.isEmpty(originDesc)) {
            return true;
        } else return !TextUtils.isEmpty(inputDesc) && !inputDesc.equals(originDesc);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The snapshot is taken only if the base class has already set user by this point;
        // otherwise snapshotUser returns without one and isUserChanged reports false.
        snapshotUser();
    }

    private void saveUserInfo() {
        // The server answer replaces the local bean. The shared account is synced first, then on
        // the UI thread the stored record is updated, the snapshot is retaken and the views
        // refresh. The success toast appears only when a callback is set.
        api.update(buildParams(),
            new BaseResponseCallback<UserBean>() {
                @Override
                public void handleResponseSuccess(final UserBean user, final boolean cache) {
                    super.handleResponseSuccess(user, cache);
                    AccountLoginHelper.syncUserInfo(user);
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            // The response lacks these fields, so they are carried over from the local bean
                            user.setIdentity_type(AccountEditFragment.this.user.getIdentity_type());
                            user.setIdentity_desc(AccountEditFragment.this.user.getIdentity_desc());
                            user.setFollower_count(AccountEditFragment.this.user.getFollower_count());
                            user.setFan_count(AccountEditFragment.this.user.getFan_count());
                            CommunityDatabase.getInstance().updateUser(user);

                            AccountEditFragment.this.user = user;
                            snapshotUser();
                            refreshUserInfoViews();
                            if (callback != null) {
                                callback.onCheckFinished(false);
                                ToastUtil.showShortToast(getString(R.string.info_update_success));
                            }
                            // Only modified is cleared here; changed stays set until
                            // handleBackPressed resets it.
                            modified = false;
                        }
                    });
                }

                @Override
                public void handleResponseFailure(final ResponseBean response) {
                    super.handleResponseFailure(response);
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            // Failures with no message hide the progress silently and leave every
                            // flag and field as it was.
                            if (response != null && !TextUtils.isEmpty(response.getMsg())) {
                                ToastUtil.showShortToast(response.getMsg());
                            }
                        }
                    });
                }
            });
    }

    private void snapshotUser() {
        if (user == null) {
            return;
        }

        originalUser = UserBean.copy(user);

        // screenName is normalized to "" so that later comparisons never see null.
        screenName = user.getScreen_name();
        if (TextUtils.isEmpty(screenName)) {
            screenName = "";
        }
    }

    private void hideKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }

        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        // Both hide calls are made with the same window token.
        imm.hideSoftInputFromInputMethod(editText.getApplicationWindowToken(), 0);
    }

    private boolean isUserChanged() {
        // Without both beans there is nothing to compare, so it reports no change.
        if (user == null || originalUser == null) {
            return false;
        }

        // Null and empty values normalize to "", so a null description in the snapshot equals an
        // empty one in user. The current name comes from currentScreenName().
        String originName = TextUtils.isEmpty(originalUser.getScreen_name()) ? "" : originalUser.getScreen_name();
        String originDesc = TextUtils.isEmpty(originalUser.getDesc()) ? "" : originalUser.getDesc();
        String currentDesc = TextUtils.isEmpty(user.getDesc()) ? "" : user.getDesc();
        String originSex = TextUtils.isEmpty(originalUser.getGender()) ? "" : originalUser.getGender();
        String currentSex = TextUtils.isEmpty(user.getGender()) ? "" : user.getGender();

        return !(originName.equals(currentScreenName())
                && user.getCountry_id() == originalUser.getCountry_id()
                && user.getProvince_id() == originalUser.getProvince_id()
                && user.getCity_id() == originalUser.getCity_id()
                && originDesc.equals(currentDesc)
                && isSameBirthday(user.getBirthday(), originalUser.getBirthday())
                && originSex.equals(currentSex)
                && !avatarEdited);
    }

    /**
     * The values are seconds; each is multiplied by 1000 and split into year, month and day in the
     * default time zone. Two times on the same local day, such as 100 and 200, count as equal.
     */
    private boolean isSameBirthday(long time1, long time2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1 * 1000);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(time2 * 1000);

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Replaces text that exceeds maxLength, as measured by CharLengthUtil.countLength, with its
     * longest prefix that fits, shows a toast and restores the cursor.
     */
    private static class TextLengthLimitWatcher implements TextWatcher {

        private EditText editText;
        private int maxLength;


        public TextLengthLimitWatcher(EditText editText, int maxLength) {
            this.editText = editText;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            int currentLength = CharLengthUtil.countLength(text, true);
            if (currentLength > maxLength) {
                int selectionStartPos = editText.getSelectionStart();
                String truncated = text;
                // Start one character short of the full text. If every character counted as one
                // and the text were 52 long with a limit of 50, endIndex would begin at 51, the
                // loop would run once and stop at 50, and the result would be the first 50
                // characters.
                int endIndex = truncated.length() - 1;
                // Drop trailing characters until the text fits the limit
                while (CharLengthUtil.countLength(truncated.substring(0, endIndex),
                        true) > maxLength) {
                    // Unless the while condition is false at once, substring(0, endIndex) fits
                    // when the loop exits, so setting the text below re-enters onTextChanged
                    // without cutting again.
                    truncated = truncated.substring(0, endIndex);
                    --endIndex;
                }
                String result = truncated.substring(0, endIndex);
                editText.setText(result);
                // In this file the watcher is only attached to descEdit, so the description toast
                // is the one shown.
                if (editText.getId() == R.id.et_name) {
                    ToastUtil.showResToast(R.string.meitu_accounts_name_over);
                } else {
                    ToastUtil.showResToast(R.string.meitu_accounts_desc_over);
                }
                // The cursor keeps its old position unless that position is now past the end, in
                // which case it moves to the end of the shortened text.
                editText.setSelection(Math.min(selectionStartPos, result.length()));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


}
