/*
 * Collects the profile details that finish creating an account and submits them to the server.
 * These are a nickname, a gender picked with two radio buttons, an avatar and, when isUsa is set,
 * a birthday. A tap on the update button checks the network and asks the server to validate the
 * nickname. onLocationResolved then checks its gates and uploads the avatar first if avatarEdited
 * is set, and submitCreate sends the create request. Most state lives in base-class fields that
 * these methods read and write, such as user, avatarEdited, croppedPath, avatarUrl and changed,
 * and success ends by saving the uid and telling callback the check finished.
 */
package com.renvozo.mtcommunity.accounts.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.framework.R;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.accounts.MTAccountBean;
import com.renvozo.mtcommunity.accounts.setting.PickPopupWindow;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtcommunity.publish.PuffUploader;
import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.meitu.UploadReportUtils;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.analyticswrapper.FeedEventReporter;
import app.database.CommunityDatabase;
import app.community.AccountSyncController;
import clickutil.RapidActionGuard;
import device.puff.PuffStatistics;
import frame.GlideRequestsFactory;
import constants.FileConstants;
import location.AccountHelper;
import logging.Logger2;
import toast.ToastUtil;
import ui.BitmapUtils;
import utils.NetworkUtils;

import java.util.HashMap;

public class ImproveCreateFragment extends BaseProfileInfoFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Both radios report to onCheckedChanged, which writes "m" or "f" into user only for the radio
     * that becomes checked.
     */
    protected RadioButton maleRadio;
    protected RadioButton femaleRadio;
    /**
     * Submit view whose enabled state is recomputed by updateSubmitState on every nickname edit.
     */
    protected View updateButton;
    private EditText nicknameEdit;

    @Override
    protected void setupViews(View rootView) {
        femaleRadio = rootView.findViewById(R.id.rb_female);
        maleRadio = rootView.findViewById(R.id.rb_male);
        maleRadio.setOnCheckedChangeListener(this);
        femaleRadio.setOnCheckedChangeListener(this);

        updateButton = rootView.findViewById(R.id.btn_update);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        updateButton.setOnClickListener(this);
        rootView.findViewById(R.id.tv_click_header).setOnClickListener(this);

        nicknameEdit = rootView.findViewById(R.id.improve_tv_nick_name_show);
        // In the isUsa case the birthday field starts as a pick prompt and submission starts
        // blocked; updateSubmitState keeps it blocked while user's birthday is still 0.
        if (isUsa && birthdayView != null) {
            birthdayView.setText(R.string.meitu_account_pick_birthday);
            updateButton.setEnabled(false);
        }

        rootView.findViewById(R.id.ll_content).setOnClickListener(this);

        final ScrollView scrollView = rootView.findViewById(R.id.sv_imrove_root);
        // Keeps the nickname field visible. After a re-layout it waits 50 ms, scrolls to the
        // bottom, then requests focus again, because fullScroll can move focus to another view.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // oldBottom is 0 only on the first layout pass, so the initial layout never
                // triggers the scroll.
                if (oldBottom != 0) {
                    if (nicknameEdit != null && nicknameEdit.isFocused()) {
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                                nicknameEdit.requestFocus();
                            }
                        }, 50);
                    }
                }
            }
        });

        // Only afterTextChanged is used: every edit, including setText from refreshUserInfoViews,
        // re-evaluates whether the button may be enabled.
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_improve_create, null);
    }

    @Override
    protected String currentScreenName() {
        // Returns the typed nickname, or null before setupViews has bound the field.
        return nicknameEdit == null ? null : nicknameEdit.getText().toString();
    }

    @Override
    protected void onViewsBound() {
        // Runs once the views exist, so the cached avatar can be shown through loadAvatar.
        cacheAvatar();
    }

    @Override
    protected void refreshUserInfoViews() {
        // The base refresh runs first; the nickname and gender are then applied on the UI thread.
        super.refreshUserInfoViews();

        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    if (!TextUtils.isEmpty(user.getScreen_name()) && nicknameEdit != null) {
                        nicknameEdit.setText(user.getScreen_name());
                    } else {
                        // An empty screen name leaves the field as it is and blocks submit until
                        // the user types one.
                        updateButton.setEnabled(false);
                    }

                    // Any gender other than exactly "m", including null, counts as female. The
                    // chosen value is written back, so a null gender checks femaleRadio and leaves
                    // user holding "f".
                    boolean isMale = user.getGender() != null && user.getGender().equals("m");
                    if (maleRadio != null && isMale) {
                        maleRadio.setChecked(true);
                        user.setGender("m");
                    } else if (femaleRadio != null && !isMale) {
                        femaleRadio.setChecked(true);
                        user.setGender("f");
                    }
                }
            }
        });
    }

    /**
     * Enabled exactly when the nickname is non-empty, except in the isUsa case, where a birthday
     * of 0 on user keeps it disabled. For example, nickname "a" with birthday 0 gives a disabled
     * button.
     */
    public void updateSubmitState() {
        boolean state = !TextUtils.isEmpty(nicknameEdit.getText());
        updateButton.setEnabled(state);
        if (isUsa && user != null) {
            if (user.getBirthday() == 0) {
                updateButton.setEnabled(false);
            }
        }
    }


    @Override
    protected void onLocationResolved() {
        // Reached only after the nickname check succeeds; each early return hides the progress
        // that validateNickname showed.
        if (!this.checkLocationReady()) {
            hideProgress();
            return;
        }

        // In the isUsa case a birthday the user has not edited stops submission with a toast, even
        // if the button was enabled.
        if (isUsa && !birthdayEdited) {
            hideProgress();
            ToastUtil.showResToast(R.string.account_no_birthday_in_us);
            return;
        }

        showProcessing();

        // With an edited avatar, the create request waits for the upload and is sent only from a
        // successful onComplete. A failed or null result just hides progress, and no account is
        // created.
        if (avatarEdited) {
            super.uploadAvatar(croppedPath, new PuffModels.UploadCallback() {
                @Override
                public void onStart(PuffBean puffBean) {

                }

                @Override
                public void onProgress(String state, long progress, double total) {

                }

                @Override
                public void onComplete(PuffModels.UploadResult result, PuffStatistics stats) {
                    // If the fragment has detached during the upload, nothing else runs, not even
                    // the report dispatch below.
                    if (getActivitySafely() == null) return;
                    if (result == null || !result.isSuccess()) {
                        hideProgress();
                    } else {
                        // Clearing avatarEdited means a retry after a failed create does not
                        // upload again; the upload response's string form becomes avatarUrl.
                        avatarEdited = false;
                        changed = true;
                        avatarUrl = result.response.toString();
                        submitCreate();
                    }
                    // Upload statistics are dispatched for both successful and failed uploads,
                    // keyed by the local file path.
                    PuffUploader.dispatchResult(croppedPath, UploadReportUtils.toReportJson(stats));
                }
            });
        } else {
            submitCreate();
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any gender change also closes the keyboard.
        hideKeyboard();

        int id = buttonView.getId();
        // Unchecking a radio fires this listener too; requiring isChecked ignores that half of
        // each switch.
        if (id == R.id.rb_male && isChecked) {
            user.setGender("m");
        } else if (id == R.id.rb_female && isChecked) {
            user.setGender("f");
        }
    }

    /**
     * Starts from buildParams and adds account extras and login_from before calling api.create; a
     * null map gets no extras and is passed as it is.
     */
    private void submitCreate() {
        final Activity activity = getActivitySafely();
        if (activity == null) {
            return;
        }

        // Requires the host activity to be an AccountsInfoActivity, whose activity type is sent as
        // login_from.
        final AccountsInfoActivity actionActivity = (AccountsInfoActivity) activity;
        HashMap<String, String> param = buildParams();
        // Phone and its country code are added only when the current account has a non-empty
        // phone; phone_cc is sent as a decimal string.
        if (param != null && AccountHelper.getAccount() != null) {
            MTAccountBean account = AccountHelper.getAccount();
            if (!TextUtils.isEmpty(account.getPhone())) {
                param.put("phone", account.getPhone());
                param.put("phone_cc", String.valueOf(account.getPhone_cc()));
            }
        }

        if (param != null) {
            param.put("login_from", String.valueOf(actionActivity.getActivityType()));
        }

        api.create(param, new BaseResponseCallback<UserBean>() {

            @Override
            public void handleResponseSuccess(final UserBean user, boolean isCache) {
                // The user parameter here is the server's result and shadows the fragment's user
                // field for the rest of this callback.
                super.handleResponseSuccess(user, isCache);
                // User info is synced even if the fragment has detached; event reporting, the
                // database update and the callback run only while attached.
                AccountLoginHelper.syncUserInfo(user);
                Activity activity = getActivitySafely();
                if (activity == null) {
                    return;
                }
                AccountsInfoActivity actionActivity = (AccountsInfoActivity) activity;
                FeedEventReporter.onAccountEvent("account_success",
                        AccountLoginHelper.getFromSourceLabel(actionActivity.getRequestCode2()),
                        AccountLoginHelper.getActionLabel(actionActivity.getActivityType()),
                        actionActivity.getActivityId(),
                        actionActivity.getActivityPopup());
                reportSignupEvent();
                CommunityDatabase.getInstance().updateUser(user);

                // The final steps run on the UI thread: hide progress, save the new uid, then
                // report success through callback if one is set.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                AccountLoginHelper.saveCurrentUid(user.getUid(), true);
                                Logger2.logInfo(TAG, "create success " + user.getScreen_name());
                                if (callback != null) {
                                    callback.onCheckFinished(true);
                                }
                            }
                        });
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

                        // Two error codes get special handling. One opens the low-age dialog. The
                        // other refetches the current user through verifyCredentials and finishes
                        // as a success with that data. Any other failure shows its message only if
                        // it is non-empty.
                        if (response.getError_code() == 3040026) {
                            showLowAgeDialog();
                        } else if (response.getError_code() == 3040005) {
                            api.verifyCredentials(new BaseResponseCallback<UserBean>(){
                                @Override
                                public void handleResponseSuccess(final UserBean bean, boolean cached) {
                                    super.handleResponseSuccess(bean, cached);
                                    CommunityDatabase.getInstance().updateUser(bean);
                                    // Applies account sync data from this verify callback's own
                                    // response bean.
                                    AccountSyncController.applyAccountSyncFromResponse(getResponseBean());
                                    runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            AccountLoginHelper.saveCurrentUid(bean.getUid(), true);
                                            // Views are redrawn before callback is told the check
                                            // succeeded.
                                            refreshUserInfoViews();
                                            Logger2.logInfo(TAG, "create success " + bean.getScreen_name());
                                            if (callback != null) {
                                                callback.onCheckFinished(true);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void handleResponseFailure(ResponseBean responseBean) {
                                    super.handleResponseFailure(responseBean);
                                    // A null response ends silently, without a toast.
                                    if (responseBean == null) {
                                        return;
                                    }
                                    // Network errors and blank messages both fall back to the
                                    // generic network-error string.
                                    if (responseBean.isNetworkError() || TextUtils.isEmpty(responseBean.getMsg())) {
                                        ToastUtil.showResToast(R.string.feedback_error_network);
                                    } else {
                                        ToastUtil.showShortToast(responseBean.getMsg());
                                    }
                                }
                            });
                        } else if (!TextUtils.isEmpty(response.getMsg())) {
                            showToastOnUi(response.getMsg());
                        }
                    }
                });
            }
        });
    }

    /**
     * Clearing focus first also stops the scroll listener from refocusing the field, because that
     * listener acts only while the nickname is focused. Both IME hide calls use the application
     * window token.
     */
    private void hideKeyboard() {
        nicknameEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) nicknameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nicknameEdit.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromInputMethod(nicknameEdit.getApplicationWindowToken(), 0);
    }

    /**
     * The progress shown here stays up through onLocationResolved and submitCreate, and each
     * failure path hides it.
     */
    private void validateNickname() {
        showProcessing();
        api.checkScreenName(nicknameEdit.getText().toString(), new BaseResponseCallback() {

            @Override
            public void handleResponseSuccess(Object entries, boolean isCache) {
                super.handleResponseSuccess(entries, isCache);
                Logger2.logInfo(TAG, "check success");
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // A valid nickname moves on to the gates, avatar upload and create
                        // request, on the UI thread.
                        onLocationResolved();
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
                        if (!TextUtils.isEmpty(response.getMsg())) {
                            showToastOnUi(response.getMsg());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // When RapidActionGuard reports a rapid tap, the click is dropped before anything else
        // runs.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }

        int id = v.getId();
        Activity activity = getActivitySafely();
        if (activity == null) {
            return;
        }

        hideKeyboard();

        // Every handled click first hid the keyboard; close delegates to the activity's back
        // handling.
        if (R.id.btn_close == id) {
            activity.onBackPressed();
        } else if (R.id.improve_iv_header == id || R.id.tv_click_header == id) {
            PickPopupWindow.create(activity).show();
        } else if (R.id.btn_update == id) {
            // Offline taps only show the network toast; no request is started.
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                validateNickname();
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network);
            }
        } else {
            // Any other id, such as ll_content, goes to the base class handler.
            super.onClick(v);
        }
    }

    /**
     * registerFrom values "2" to "5" each select a named channel label, and any other non-empty
     * value, such as "1", falls to the final label. An empty or null registerFrom sends no event.
     */
    private void reportSignupEvent() {
        if (TextUtils.isEmpty(registerFrom)) {
            return;
        }

        String channel;
        if (registerFrom.equals("5")) {
            channel = "Facebook";
        } else if (registerFrom.equals("4")) {
            channel = "QQ";
        } else if (registerFrom.equals("3")) {
            channel = "微博";
        } else if (registerFrom.equals("2")) {
            channel = "微信";
        } else {
            channel = "手机号";
        }
        EventReporter.onEvent("mt_signup", "注册方式", channel);
    }

    /**
     * When the user already has an avatar URL, it is downloaded as a bitmap and saved as JPEG to a
     * fixed clip.jpg in the cache dir. On a successful save it becomes croppedPath and is flagged
     * as edited, so the next submit uploads it like a newly picked image. If saving fails, nothing
     * changes and no avatar is uploaded.
     */
    private void cacheAvatar() {
        if (user == null || TextUtils.isEmpty(user.getAvatar_url())) {
            return;
        }
        GlideRequestsFactory.with(this)
                .asBitmap()
                .load(user.getAvatar_url())
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            String path = FileConstants.CACHE_DIR + "/clip.jpg";
                            if (BitmapUtils.saveBitmap(resource, path, Bitmap.CompressFormat.JPEG)) {
                                croppedPath = path;
                                modified = true;
                                avatarEdited = true;
                                loadAvatar(croppedPath);
                            }
                        }
                    }
                });
    }
}
