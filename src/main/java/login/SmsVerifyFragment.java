/*
 * Runs the half-screen step that logs a user in with an SMS code sent to the phone number and area
 * code given as fragment arguments. The HalfScreenVerifyPhone helper is created once the view
 * exists and drives code input, the resend countdown and the exit dialog, calling back into this
 * fragment through VerifyPhoneCallback. A complete code triggers loginByVerifyCode, and
 * LoginCallback dispatches on the response's meta code to login success, an appeal dialog or a
 * toast. Lifecycle callbacks move focus and the keyboard only while the FragmentNavigator reports
 * this fragment as the top one. Leaving goes back through the navigator when there is one,
 * otherwise it finishes the activity.
 */
package login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.screen.verify.HalfScreenVerifyPhone;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.AccountSdkLog;

import account.api.StatisticsReporter;
import account.config.JsonUtils;
import account.config.KeyboardUtils;
import account.eventbus.AccountSdkFacade;
import api.AccountApi;
import account.web.BaseAccountFragment;
import app.login.LoginSuccessUtil;
import app.login.PhoneLoginUtil;
import app.model2.ReadOnlyText;
import app.net.download.StringResponseHandler;
import dialog.CommonDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;

public class SmsVerifyFragment extends BaseAccountFragment implements
        HalfScreenVerifyPhone.VerifyPhoneCallback,
        KeyDownListener {

    /**
     * Read from the arguments in initPresenter; stays null when newInstance got an empty value. It
     * is sent as phone_cc and appended to the appeal URL.
     */
    private  String areaCode; //手机号区号
    private  String phone; //手机号
    /**
     * Null until onViewCreated builds it, so every use checks it first; callbacks that arrive
     * before the view exists or after it is gone do nothing.
     */
    @Nullable
    private HalfScreenVerifyPhone verifyScreen;
    /**
     * Holds the listener handed to PhoneLoginUtil.sendSmsCode; it is replaced on each request and
     * cleared in onDestroy.
     */
    private  VerifyEventListener verifyListener;
    private LoginCallback loginCallback;
    /**
     * Built lazily on the first appeal and then reused, so later calls show the text it was first
     * built with.
     */
    private  CommonDialog appealDialog;


    /**
     * Handles the login request started by loginByVerifyCode. Both paths first dismiss the host's
     * dialogs, so a spinner shown by the host never outlives the request.
     */
    private class LoginCallback extends StringResponseHandler {

        @Override
        public void onException(HttpRequest2 request, Exception exception) {
            // The failure text is broadcast on the default EventBus as a ReadOnlyText before the
            // UI is touched.
            EventBus.getDefault().post(new ReadOnlyText(exception.getMessage()));
            final FragmentActivity activity = getActivity();
            if (activity instanceof AccountSdkLoginUtils.DialogHost) {
                AccountSdkLoginUtils.dismissHost((AccountSdkLoginUtils.DialogHost) activity);
            }

            // Stack traces are printed only when logging is enabled.
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers,
                               String json) {
            // getActivity() may be null here; the instanceof check then fails and nothing is
            // dismissed.
            FragmentActivity activity = getActivity();
            if (activity instanceof AccountSdkLoginUtils.DialogHost) {
                AccountSdkLoginUtils.dismissHost((AccountSdkLoginUtils.DialogHost) activity);
            }
            // Only HTTP 200 bodies are parsed; any other status ends after the dialogs are
            // dismissed, with no message.
            if (statusCode == 200) {
                try {
                    AccountSdkLoginResponseBean bean = JsonUtils.fromJson(json, AccountSdkLoginResponseBean.class);
                    if (bean != null) {
                        AccountSdkLoginResponseBean.MetaBean metaBean = bean.getMeta();
                        // Meta code 0 means success: the serialized response body goes to
                        // LoginSuccessUtil, then one of two statistics events is reported
                        // depending on isRegister_process.
                        if (metaBean != null && metaBean.getCode() == 0) {
                            KeyboardUtils.hideKeyboard(activity);
                            LoginSuccessUtil.handleLoginSuccess(activity, 1, "", JsonUtils.toJson(bean.getResponse()), false);
                            if (bean.getResponse().isRegister_process()) {
                                StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "3", "C4A3L2");
                            } else {
                                StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "3", "C4A3L1");
                            }
                        } else if (metaBean != null && metaBean.getCode() == 40719 && !TextUtils.isEmpty(metaBean.getMsg())) {
                            EventBus.getDefault().post(new ReadOnlyText(metaBean.getMsg()));
                            // Routed through runOnUiThread so the dialog is built on the UI thread
                            // whatever thread delivers this callback.
                            showAppealOnUiThread(metaBean.getMsg());
                        } else if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg())) {
                            EventBus.getDefault().post(new ReadOnlyText(metaBean.getMsg()));
                            showToast(metaBean.getMsg());
                            // Code 20162 also stops the resend countdown, in addition to the
                            // toast.
                            if (verifyScreen != null && metaBean.getCode() == 20162) {
                                verifyScreen.cancelCountDown(true);
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    EventBus.getDefault().post(new ReadOnlyText(e.getMessage()));
                    if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 通过验证码登录
     */
    private void loginByVerifyCode(String phoneNum, String verifyCode) {
        // Dismisses the host's dialogs before the new request goes out; LoginCallback dismisses
        // them again when the request ends.
        FragmentActivity activity = getActivity();
        if (activity instanceof AccountSdkLoginUtils.DialogHost) {
            AccountSdkLoginUtils.dismissHostDialogs((AccountSdkLoginUtils.DialogHost) activity);
        }
        HttpRequest2 request = new HttpRequest2();
        // The URL concatenates the value of AccountSdkFacade.getClientSecret() with
        // AccountApi.loginPath.
        request.url(AccountSdkFacade.getClientSecret() +  AccountApi.loginPath);
        // Starts from the shared common parameters and adds the grant type, phone, code and scene
        // for an SMS-code login.
        HashMap<String, String> params = AccountApi.getCommonParams();
        params.put("client_secret", AccountSdkFacade.getClientSecretValue());
        params.put("grant_type", "phone_login_by_login_verify_code");
        params.put("phone_cc", areaCode);
        params.put("phone", phoneNum);
        params.put("verify_code", verifyCode);
        params.put("login_scene_type", SceneType.HALF_SCREEN.getType());
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            // 日志中不输出密钥与验证码
            HashMap<String, String> loggedParams = new HashMap<>(params);
            loggedParams.remove("client_secret");
            loggedParams.remove("verify_code");
            AccountSdkLog.d(loggedParams.toString());
        }
        AccountApi.prepareRequest(request, false, "", params, false);
        // Kept in a field until onDestroy; a new handler is created for every attempt.
        loginCallback = new LoginCallback();
        AccountApi.getHttpClient().enqueue(request, loginCallback);
    }

    /**
     * 验证码相关事件监听
     */
    private class VerifyEventListener implements PhoneLoginUtil.SmsVerifyListener {
        @Override
        public void onVerified(String areaCode, String phone, String message) {
            if (verifyScreen != null) {
                verifyScreen.startCountDown();
            }
        }

        @Override
        public void onError() {
            resetVerifyView();
        }
    }

    /**
     * Empty values are left out of the bundle, so initPresenter leaves the matching field null.
     * The bundle itself is always set, possibly empty.
     */
    public static SmsVerifyFragment newInstance(String areaCode, String phone) {
        SmsVerifyFragment fragment = new SmsVerifyFragment();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(areaCode)) {
            bundle.putString("AreaCode", areaCode);
        }
        if (!TextUtils.isEmpty(phone)) {
            bundle.putString("Phone", phone);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initPresenter() {
        // An empty bundle leaves both fields at their previous values.
        Bundle bundle = getArguments();
        if (!bundle.isEmpty()) {
            phone = bundle.getString("Phone");
            areaCode = bundle.getString("AreaCode");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reported once each time the fragment is created.
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "1", "C4A1L2");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.accountsdk_sms_verify_dialog_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Focus is cleared before the helper's dialog and timer are torn down.
        if (verifyScreen != null) {
            verifyScreen.clearCodeFocus();
        }
        // Drops the fragment's own references to the SMS listener and the login handler.
        verifyListener = null;
        loginCallback = null;
        if (verifyScreen != null) {
            verifyScreen.dismissDialogAndCancelTimer();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs when the fragment is shown again; focus and keyboard return only if it is the
        // navigator's top fragment.
        if (!hidden) {
            FragmentNavigator navigator = getFragmentNavigator();
            if (navigator != null && navigator.isTopFragment(this)) {
                if (verifyScreen != null) {
                    focusInput(verifyScreen.getInputEditText());
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and routed through goBack, which may show the exit dialog
        // instead of leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentNavigator navigator = getFragmentNavigator();
        if (navigator != null && navigator.isTopFragment(this)) {
            if (verifyScreen != null) {
                final EditText inputEdit = verifyScreen.getInputEditText();
                // Deferred through the EditText's message queue instead of running inside onResume
                // itself.
                inputEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        focusInput(inputEdit);
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentNavigator navigator = getFragmentNavigator();
        if (navigator != null && navigator.isTopFragment(this)) {
            if (verifyScreen != null) {
                verifyScreen.requestCodeFocus();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FragmentActivity activity = getActivity();
        // While the activity is finishing the keyboard is always hidden; otherwise only when this
        // fragment is on top.
        if (activity != null && activity.isFinishing()) {
            if (verifyScreen != null) {
                verifyScreen.clearFocusAndHideKeyboard();
            }
        } else {
            FragmentNavigator navigator = getFragmentNavigator();
            if (navigator != null && navigator.isTopFragment(this)) {
                if (verifyScreen != null) {
                    verifyScreen.clearFocusAndHideKeyboard();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must be a BaseAccountSdkActivity or this cast throws. The helper gets
        // this fragment as its VerifyPhoneCallback.
        verifyScreen = new HalfScreenVerifyPhone((BaseAccountSdkActivity) getActivity(), this, true);
        verifyScreen.bindToView(view);

        FragmentNavigator navigator = getFragmentNavigator();
        // The back icon is set only when the navigator asks for it; without a navigator none is
        // shown.
        if (navigator != null && navigator.shouldShowBackIcon(this)) {
            verifyScreen.setBackIcon(R.drawable.accountsdk_mtrl_back_sel);
        }
    }

    private void focusInput(EditText input) {
        final Activity activity = getActivity();
        // Skipped when the fragment is detached or the activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            input.requestFocus();
            KeyboardUtils.showKeyboard(activity, input);
        }
    }

    /**
     * Leaves the screen by the same route as a confirmed exit.
     */
    private void dismissSelf() {
        onExitConfirmed();
    }

    @Override
    public void onResendClicked() {
        // Only reports a statistics event; no request is sent from here.
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "2", "C4A2L2S3");
    }


    public void showAppealOnUiThread(final String msg) {
        Activity activity = getActivity();
        // Does nothing once the fragment is detached from its activity.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAppealDialog(msg, phone);
                }
            });
        }
    }

    /**
     * 验证码输入完毕
     */
    @Override
    public void onCodeInputComplete(String code) {
        // The code is reported and then sent together with the phone stored from the arguments;
        // the area code is read from the field inside loginByVerifyCode.
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "2", "C4A2L2S2");
        loginByVerifyCode(phone, code);
    }

    /**
     * 显示申诉的弹框
     *
     * @param msg   弹框文案
     * @param phone 该账号绑定的手机号
     */
    public void showAppealDialog(String msg, final String phone) {
        final FragmentActivity activity = getActivity();
        // Does nothing when the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {
            if (appealDialog == null) {
                // The dialog cannot be cancelled by back or by an outside touch, so the user must
                // pick one of its buttons.
                CommonDialog.Builder builder = new CommonDialog.Builder(activity).setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setTitle(activity.getResources().getString(R.string.accountsdk_login_dialog_title))
                        .setContent(msg)
                        .setCancelText(activity.getString(R.string.accountsdk_cancel))
                        .setSureText(activity.getString(R.string.accountsdk_sure))
                        .setOnButtonClickListener(new CommonDialog.ButtonListener() {
                            @Override
                            public void onCancelClick() {
                                appealDialog.dismiss();
                            }

                            @Override
                            public void onSureClick() {
                                appealDialog.dismiss();
                                // The appeal page URL carries the phone passed in and the area
                                // code field as query values; after it opens, this screen is left
                                // as on a confirmed exit.
                                AccountSdkFacade.openWebView(activity, "#/client/dispatch?action=account_appeal&appeal_by=1&appeal_scene=13&phone=" + phone + "&phone_cc=" + getCountryCode());
                                dismissSelf();
                            }

                            // The close button does nothing, leaving the dialog on screen.
                            @Override
                            public void onCloseClick() {

                            }
                        });
                appealDialog = builder.create();
            }
            appealDialog.show();
        }
    }

    @Override
    public String getPhoneNumber() {
        // The value from the arguments, possibly null.
        return phone;
    }

    @Override
    public String getCountryCode() {
        return areaCode;
    }

    @Override
    public void requestVerifyCode() {
        // A new listener is created and stored on each request; the two arguments before it are
        // passed as an empty string and null.
        verifyListener = new VerifyEventListener();
        PhoneLoginUtil.sendSmsCode((BaseAccountSdkActivity) getActivity(), SceneType.HALF_SCREEN, getCountryCode(), getPhoneNumber(), "", null, verifyListener);
    }

    /**
     * Called on an SMS send error so the user can type or resend.
     */
    public void resetVerifyView() {
        if (verifyScreen != null) {
            verifyScreen.showKeyboard();
        }
    }

    @Override
    public void goBack() {
        // While the helper reports resend enabled, the user is asked to confirm through its exit
        // dialog; otherwise, including before the view exists, the exit event is reported and the
        // screen is left at once.
        if(verifyScreen != null && verifyScreen.isResendEnabled()) {
            verifyScreen.showExitDialog();
        } else {
            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "2", "C4A2L2S4");
            onExitConfirmed();
        }
    }

    @Override
    public void onExitConfirmed() {
        // Goes back through the navigator when one exists; otherwise finishes the host activity.
        FragmentNavigator navigator = getFragmentNavigator();
        if (navigator != null) {
            navigator.goBack();
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
