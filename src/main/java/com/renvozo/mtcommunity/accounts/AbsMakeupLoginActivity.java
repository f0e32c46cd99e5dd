/*
 * Runs the login prompt screen. It reads a request code and tag from the launching intent, starts
 * login or registration through AccountSdkFacade when the user taps, and reports the outcome as
 * AccountEvent posts on AppEventBus tagged with that code and tag. Results come back as bus events
 * on the main thread (ActivityConfig, RegisterSuccessEvent, ThirdAuthFailEvent and the web view
 * start and show events); these drive the progress dialog and hand control to the subclass through
 * onAccountLoginResult. Google sign-in returns through onActivityResult into GoogleSignInHelper,
 * and the token it yields is bound to the account SDK. Skip and cancel taps post a cancel event
 * and close the screen, and so does coming back to it after login began for certain request codes.
 */
package com.renvozo.mtcommunity.accounts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.renvozo.framework.R;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.open.DefaultLoginScene;
import com.renvozo.library.account.open.PlatformToken;
import com.renvozo.library.account.open.UI;
import com.renvozo.library.account.protocol.AccountSdkJsFunLoginConnected;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.widget.WaitingDialog;

import org.greenrobot.eventbus.ThreadMode;

import account.eventbus.AccountSdkFacade;
import account.eventbus.LoginOptions;
import analytics.report.StatisticsManager;
import clickutil.RapidActionGuard;
import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.mtxx.global.config.AppConfig;
import event.AppEventBus;
import org.greenrobot.eventbus.Subscribe;
import app.model2.ActivityConfig;
import events.BaseMaterialFragment;
import events.RegisterSuccessEvent;
import events.ThirdAuthFailEvent;
import events.WebViewShowEvent;
import com.renvozo.meitupic.framework.share.ShareHelper;
import logging.Logger2;
import app.prefs.PreferenceUtils;
import toast.ToastUtil;

public abstract class AbsMakeupLoginActivity extends PermissionCompatActivity
        implements View.OnClickListener {
    /**
     * Preference keys come in pairs, a skip counter and an app-create state, one pair each for
     * request codes 22, 23 and 24. The tv_cancle branch of onClick increments the counter and
     * writes -1 to the state key.
     */
    public static String makeupLoginCancelTimesKey = "makeup_login_cancle_times";
    public static String makeupAppCreateStateKey = "makeup_app_create_state";

    public static String obvaVikLoginCancelTimesKey = "magic_pen_login_cancel_times";
    public static String obvaVikAppCreateStateKey = "magic_pen_app_create_state";

    public static String highlightPenLoginCancelTimesKey = "highlight_pen_login_cancel_times";
    public static String highlightPenAppCreateStateKey = "highlight_pen_app_create_state";

    /**
     * A new dialog is built on every showWaitingDialog call and replaces this field; cancelling it
     * clears the user session.
     */
    protected WaitingDialog waitingDialog;
    /**
     * Created lazily and reused by showProgressDialog, and dismissed in onDestroy so its window
     * does not outlive the activity.
     */
    private WaitingDialog progressDialog;

    /**
     * Both values are read from the launching intent in onCreate and copied into every
     * AccountEvent posted here, so subscribers can tell which request an event answers. The value
     * -1 remains when the intent lacks the extra.
     */
    protected int requestCode = -1;
    protected String requestTag = "default_tag";

    /**
     * 注册方式
     */
    protected String registerFrom;

    /**
     * Turns false once the user taps login or register. Only after that does onResume treat coming
     * back to this screen as a cancel.
     */
    private boolean loginNotStarted = true;
    private WeakPlatformListener eventListener = new WeakPlatformListener(this);
    private GoogleSignInHelper googleSignInHelper = new GoogleSignInHelper();
    /**
     * googleSignInHelper calls this from onActivityResult. On success it wraps the ID token in a
     * PlatformToken and binds it to the account SDK as a GOOGLE login; on failure it only shows
     * the login-failed toast.
     */
    private GoogleSignInHelper.LoginCallback googleLoginCallback = new GoogleSignInHelper.LoginCallback() {
        @Override
        public void onSuccess(String idToken) {
            Logger2.log("AbsMakeupLoginActivity", "onLoginSuccess");
            PlatformToken platformToken = new PlatformToken();
            platformToken.setAccessToken(idToken);
            AccountSdkFacade.bindPlatformToken(AbsMakeupLoginActivity.this, platformToken, AccountSdkPlatform.GOOGLE);
        }

        @Override
        public void onFailure() {
            Logger2.log("AbsMakeupLoginActivity", "onLoginFailed ");
            ToastUtil.showResToast(R.string.login_fail);
        }
    };

    /**
     * Increments the helper's skip order before posting an AccountEvent. That event carries the
     * fixed code in its constructor plus this screen's request code and tag.
     */
    private void postLoginCancelEvent() {
        AccountLoginHelper.incrementSkipOrder();
        AccountEvent event = new AccountEvent(7);
        event.setRequestInfo(requestCode, requestTag);
        AppEventBus.getInstance().post(event);
    }

    /**
     * Maps the platform label to a register-type string and saves it under KEY_RESISTER_FROM. A
     * null or empty label gives "1", as does a label that findPlatform resolves to none of the
     * listed platforms; a label resolving to QQ stores "4". The value is also reported through
     * onAccountAction as {"from": value}, but only when isRegister is true.
     */
    private void saveRegisterFrom(String platform, boolean isRegister) {
        String registerTypeTemp = "1";
        if (!TextUtils.isEmpty(platform)) {
            AccountSdkPlatform accountSdkPlatform = AccountSdkJsFunLoginConnected.findPlatform(platform);
            if (accountSdkPlatform == AccountSdkPlatform.FACEBOOK) {
                registerTypeTemp = "5";
            } else if (accountSdkPlatform == AccountSdkPlatform.QQ) {
                registerTypeTemp = "4";
            } else if (accountSdkPlatform == AccountSdkPlatform.SINA) {
                registerTypeTemp = "3";
            } else if (accountSdkPlatform == AccountSdkPlatform.WECHAT) {
                registerTypeTemp = "2";
            } else if (accountSdkPlatform == AccountSdkPlatform.GOOGLE) {
                registerTypeTemp = "6";
            } else {
                registerTypeTemp = "1";
            }
        }
        registerFrom = registerTypeTemp;
        PreferenceUtils.putString2(BaseApplication.getApplication(),
                "KEY_RESISTER_FROM", registerFrom);
        if (isRegister) {
            JsonObject eventObject = new JsonObject();
            eventObject.addProperty("from", registerTypeTemp);
            onAccountAction("register", eventObject);
        }
    }

    /**
     * True only for request codes 22, 23, 24, 33, 34, 35 and 38.
     */
    private boolean shouldCancelOnResume() {
        boolean shouldCancel = requestCode == 24
                || requestCode == 22
                || requestCode == 23
                || requestCode == 33
                || requestCode == 34
                || requestCode == 35
                || requestCode == 38;
        return shouldCancel;
    }

    /**
     * Subclass hook that runs after a login or register event arrives; isRegister is true only on
     * the RegisterSuccessEvent path.
     */
    protected abstract void onAccountLoginResult(Activity activity, boolean isRegister);

    /**
     * Runs at the end of onCreate, after the base click listeners are set, so the subclass can
     * find and adjust the inflated views.
     */
    protected abstract void initViews();

    protected abstract void onAccountAction(String action, JsonObject params);

    /**
     * Codes 0 and 4 show the success toast, 1 shows the failure toast, and any other code shows
     * none. Every code is then posted as an AccountEvent with this screen's request info, and the
     * activity closes.
     */
    protected void finishWithLoginResult(int result) {
        switch (result) {
            case 0:
                ToastUtil.showShortToast(getString(R.string.login_success));
                break;
            case 1:
                ToastUtil.showShortToast(getString(R.string.login_fail));
                break;
            case 4:
                ToastUtil.showShortToast(getString(R.string.login_success));
                break;
        }
        AccountEvent event = new AccountEvent(result);
        event.setRequestInfo(requestCode, requestTag);
        AppEventBus.getInstance().post(event);
        finish();
    }

    /**
     * onCreate calls this first, so any session left over from an earlier attempt is cleared
     * before a new one begins.
     */
    protected void cancelLoginTask() {
        AccountLoginHelper.clearUserSession();
    }

    /**
     * Returns quietly when the activity is finishing or destroyed, because showing a dialog on a
     * dead window throws; any other exception is caught and printed. The message is set only when
     * the dialog is not already visible, so a second call while it is showing leaves the old text.
     */
    public void showProgressDialog(String text) {
        try {
            if (isFinishing()) {
                return;
            }
            if (isDestroyed()) {
                return;
            }
            if (progressDialog == null) {
                progressDialog = new WaitingDialog(this);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage(text);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the progress dialog, this builds a fresh WaitingDialog on every call. The finishing
     * check uses the given context, but the destroyed check uses this activity.
     */
    public void showWaitingDialog(Activity context) {
        if (context == null) {
            return;
        }
        try {
            if (context.isFinishing()) {
                return;
            }
            if (isDestroyed()) {
                return;
            }
            waitingDialog = new WaitingDialog(context);
            waitingDialog.setCancelable(true);
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AccountLoginHelper.clearUserSession();
                }
            });
            if (waitingDialog != null && !waitingDialog.isShowing()) {
                waitingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every way this screen closes runs through here, so each one gets the quick fade-in/fade-out
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.uxkit_anim__fade_in_quick, R.anim.uxkit_anim__fade_out_quick);
    }

    /**
     * Posts to the UI thread, so the dialog can be dismissed from callers on any thread.
     */
    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Passes a null message to showProgressDialog.
     */
    public void showDefaultProgressDialog() {
        showProgressDialog(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in request code goes to the Google helper. Every other result is
        // passed to ShareHelper (the share SDK's sign-in results).
        if (requestCode == GoogleSignInHelper.RC_SIGN_IN) {
            googleSignInHelper.handleSignInResult(data, googleLoginCallback);
        } else {
            ShareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that RapidActionGuard flags as too quick are dropped, so a double tap cannot start
        // two login flows.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int i = v.getId();
        if (i == R.id.invite_sure || i == R.id.login_tv) {
            loginNotStarted = false;
            // The login analytics event is sent here only when testing is enabled; the register
            // branch below sends it every time.
            if (AppConfig.isTestingEnabled()) {
                JsonObject eventObject = new JsonObject();
                eventObject.addProperty("from", 0);
                StatisticsManager.getInstance().onEvent("account/login", eventObject);
            }

            // The platform flag chooses between the SDK's default login entry and a half-screen
            // login opened on the SMS scene.
            if (AccountSdkFacade.isPlatformFlagB()) {
                AccountSdkFacade.startLogin(this);
            } else {
                LoginOptions options = new LoginOptions(UI.HALF_SCREEN)
                        .setLoginScene(DefaultLoginScene.SMS_LOGIN);
                AccountSdkFacade.startLoginWithOptions(this, options);
            }
        } else if (i == R.id.invite_cancel) {
            loginNotStarted = false;
            JsonObject eventObject = new JsonObject();
            eventObject.addProperty("from", 0);
            StatisticsManager.getInstance().onEvent("account/login", eventObject);

            AccountSdkFacade.startRegister(this);
        } else if (i == R.id.tv_cancle) {
            FeedEventReporter.onAccountEvent("account_skip",
                    AccountLoginHelper.getFromSourceLabel(requestCode),
                    AccountLoginHelper.getActionLabel(0));

            // Only request codes 22, 23 and 24 keep a skip counter. The stored count is read,
            // incremented and written back (2 becomes 3), and the matching create-state key is set
            // to -1. Every other code only reports the skip, posts the cancel and closes.
            if (requestCode == 22) {
                int cancelStep = PreferenceUtils.getInt(AbsMakeupLoginActivity.this,
                        makeupLoginCancelTimesKey);
                PreferenceUtils.putInt2(AbsMakeupLoginActivity.this,
                        makeupLoginCancelTimesKey, (cancelStep + 1));
                PreferenceUtils.putInt2(AbsMakeupLoginActivity.this,
                        makeupAppCreateStateKey, -1);
            } else if (requestCode == 23) {
                int cancelStep = PreferenceUtils.getInt(AbsMakeupLoginActivity.this,
                        obvaVikLoginCancelTimesKey);
                PreferenceUtils.putInt2(AbsMakeupLoginActivity.this,
                        obvaVikLoginCancelTimesKey, (cancelStep + 1));
                PreferenceUtils.putInt2(AbsMakeupLoginActivity.this,
                        obvaVikAppCreateStateKey, -1);
            } else if (requestCode == 24){
                int cancelStep = PreferenceUtils.getInt(AbsMakeupLoginActivity.this,
                        highlightPenLoginCancelTimesKey);
                PreferenceUtils.putInt2(AbsMakeupLoginActivity.this,
                        highlightPenLoginCancelTimesKey, (cancelStep + 1));
                PreferenceUtils.putInt2(AbsMakeupLoginActivity.this,
                        highlightPenAppCreateStateKey, -1);
            }
            postLoginCancelEvent();
            finish();
        } else if (i == R.id.tv_login_skip) {
            postLoginCancelEvent();
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_account_makeup_main);
        // Registered before the intent is read, so the SDK's login and register events reach the
        // @Subscribe handlers below; onDestroy unregisters it.
        AppEventBus.getInstance().register(this);
        boolean isFullScreen = false;
        cancelLoginTask();
        Intent intent = getIntent();
        if (intent != null) {
            // If request_tag is missing, requestTag becomes null and the default_tag value is
            // lost. IS_FULL_SCREEN defaults to true, but when there is no intent isFullScreen
            // stays false and the fullscreen flag is cleared.
            requestCode = intent.getIntExtra("account_request_code", -1);
            requestTag = intent.getStringExtra("request_tag");
            isFullScreen = intent.getBooleanExtra("IS_FULL_SCREEN", true);
            intent.getBooleanExtra("NEED_SHOW_SKIP", false);
        }
        if (!isFullScreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // These views send their taps to onClick above.
        findViewById(R.id.invite_sure).setOnClickListener(this);
        findViewById(R.id.tv_cancle).setOnClickListener(this);
        findViewById(R.id.login_tv).setOnClickListener(this);
        findViewById(R.id.ll_dialog).setOnClickListener(this);
        initViews();
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy, so the dialog window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        AppEventBus.getInstance().unregister(this);
    }

    /**
     * Records the platform without reporting a register action, then passes the activity carried
     * by the event to the subclass as a login with isRegister false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityConfig event) {
        Logger2.log("AbsMakeupLoginActivity","account login success");
        if (event != null) {
            Activity activity = event.activity;
            String platform = event.label;
            Logger2.log("AbsMakeupLoginActivity", platform + "   platform");
            saveRegisterFrom(platform, false);
            onAccountLoginResult(activity, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once login has been started, resuming with a request code accepted by
        // shouldCancelOnResume posts a cancel and closes the screen.
        if (!loginNotStarted && shouldCancelOnResume()) {
            postLoginCancelEvent();
            finish();
        }
    }

    /**
     * Does nothing if the given activity is null or finishing, if no waiting dialog exists, or if
     * this activity is destroyed; exceptions from dismiss are caught.
     */
    public void dismissWaitingDialog(Activity activity) {
        try {
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            if (waitingDialog != null) {
                if (isDestroyed()) {
                    return;
                }
                waitingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the register source and reports it, hides the progress dialog, then calls the subclass
     * with isRegister true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RegisterSuccessEvent event) {
        Logger2.log("AbsMakeupLoginActivity","account register success");
        if (event != null) {
            Activity activity = event.activity;
            String platform = event.label;
            saveRegisterFrom(platform, true);
            dismissProgressDialog();
            onAccountLoginResult(activity, true);
        }
    }

    /**
     * Shows the progress dialog when this event arrives; the WebViewShowEvent handler below hides
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseMaterialFragment event) {
        Logger2.log("AbsMakeupLoginActivity","account webView start success");
        if (event != null) {
            showDefaultProgressDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebViewShowEvent event) {
        Logger2.log("AbsMakeupLoginActivity","account webView show success");
        if (event != null) {
            dismissProgressDialog();
        }
    }

    /**
     * Ignores events with no activity. Otherwise it finishes the activity carried by the event,
     * which may be a different one from this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ThirdAuthFailEvent event) {
        Logger2.log("AbsMakeupLoginActivity","account third auth failed");
        if (event != null && event.activity != null) {
            dismissProgressDialog();
            ToastUtil.showResToast(R.string.login_fail);
            event.activity.finish();
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * Not calling super means the back key does nothing here, so the screen closes only through
     * its buttons or the result handlers.
     */
    @Override
    public void onBackPressed() {
    }
}
