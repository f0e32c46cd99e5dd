/*
 * Shows a phone-number screen that asks the server to send an SMS code and then routes the user to
 * the next step. onViewCreated binds the views, reads the page origin and optional phone extra
 * from the arguments, fills in the area code and number, and registers a watcher that turns the
 * verify button on for input starting with "1". Pressing verify checks the network and for an
 * 11-digit number, then requestSmsCode sends a signed request. Its SmsRequestCallback holds the
 * fragment weakly and either moves on to code entry, opens an appeal dialog, or shows the server
 * message. Focus is taken from the input when the request goes out and given back by
 * enableInputFields on the callback's non-success branches, while the base class's navigator
 * decides between swapping fragments in place and starting another activity.
 */
package login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.login.AccountSdkLoginPhoneActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.account.activity.screen.verify.AccountSdkLoginSmsVerifyDialogActivity;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.bean.AccountSdkSmsVerifyBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AgreementTextHelper;
import com.renvozo.library.account.widget.AccountCustomButton;
import com.renvozo.library.account.widget.AccountSdkClearEditText;

import account.api.StatisticsReporter;
import account.config.JsonUtils;
import account.config.KeyboardUtils;
import utils.NetworkUtils;
import account.eventbus.AccountSdkFacade;
import account.web.BaseAccountFragment;
import app.login.AccountAppealHelper;
import app.login.LoginInputHelper;
import app.net.download.StringResponseHandler;
import dialog.CommonDialog;
import api.AccountApi;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks for the close view, the clear icon and the verify button; the password-login link
 * set up in onViewCreated has its own listener.
 */
public class PhoneSmsLoginFragment extends BaseAccountFragment implements View.OnClickListener {

    /**
     * Hidden or shown by the text watcher and refreshInputState; because its view id is
     * iv_login_phone, a click on it opens the quick-login dialog in onClick.
     */
    private ImageView clearIcon;

    private AccountCustomButton verifyButton;
    /**
     * Holds the area code with a leading "+" after onViewCreated; getAreaCodeDigits strips the "+"
     * before the code goes into request parameters or the appeal URI.
     */
    private TextView areaCodeView;

    /**
     * Null when the arguments carry no phone extra; it is handed unchanged to the password-login
     * and SMS-login activities.
     */
    @Nullable
    private AccountSdkPhoneExtra phoneExtra;
    private AccountSdkClearEditText phoneInput;
    private CommonDialog quickLoginDialog;
    private CommonDialog appealDialog;
    /**
     * Replaced on each requestSmsCode call and cleared in onDestroy; the callback itself reaches
     * the fragment only through a weak reference.
     */
    private SmsRequestCallback smsCallback;

    /**
     * Read from the arguments in onViewCreated; 0 selects one of the two statistics events the
     * password link reports.
     */
    private int pageFrom = 0;
    private boolean showBackButton = false; // 是否显示返回按钮

    /**
     * A static nested class holds no implicit reference to the fragment, so a pending request does
     * not keep it alive; each handler returns early once the fragment is collected or detached
     * from its activity.
     */
    private static class SmsRequestCallback extends StringResponseHandler {

        private final WeakReference<PhoneSmsLoginFragment> fragmentRef;
        /**
         * Captured when the request is sent, so later edits to the input do not change the number
         * passed to the verify page or the appeal dialog.
         */
        private final String phone;

        SmsRequestCallback(PhoneSmsLoginFragment fragment, String phone) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.phone = phone;
        }

        @Override
        public void onException(HttpRequest2 request, Exception ex) {
            PhoneSmsLoginFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            FragmentActivity activity = fragment.getHostActivity();
            if (activity == null) {
                return;
            }

            // Input is re-enabled after a failed request whatever the host is.
            if (activity instanceof AccountSdkLoginUtils.DialogHost) {
                // Closes the dialog host opened by showHost in requestSmsCode, but only when the
                // activity implements DialogHost, matching the check made there.
                AccountSdkLoginUtils.dismissHost(((AccountSdkLoginUtils.DialogHost) activity));
            }
            fragment.enableInputFields();

            // Stack traces are printed only when debug logging is on.
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onResponse(int code, Map<String, List<String>> headers, String response) {
            PhoneSmsLoginFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            FragmentActivity activity = fragment.getHostActivity();
            if (activity == null) {
                return;
            }

            if (activity instanceof AccountSdkLoginUtils.DialogHost) {
                AccountSdkLoginUtils.dismissHost(((AccountSdkLoginUtils.DialogHost) activity));
            }

            // Only a 200 status is parsed; any other status closes the dialog host opened in
            // requestSmsCode and re-enables input.
            if (code == 200) {
                try {
                    // The body is parsed only after the dialog host has been dismissed, so the
                    // loading state ends before any navigation, dialog or toast.
                    AccountSdkSmsVerifyBean sendSmsBean = JsonUtils.fromJson(response, AccountSdkSmsVerifyBean.class);
                    if (sendSmsBean != null) {
                        AccountSdkSmsVerifyBean.MetaBean meta = sendSmsBean.getMeta();
                        // Meta code 0 moves on to code entry; 40719 with a message opens the
                        // appeal dialog; any other code with a message shows it as a toast. A null
                        // meta or empty message only re-enables input.
                        if (meta != null && meta.getCode() == 0) {
                            // 验证码发送成功，进入验证码页
                            fragment.navigateToSmsVerify(phone);

                        } else if (meta != null && meta.getCode() == 40719 && !TextUtils.isEmpty(meta.getMsg())) {
                            // 当前账号需要申诉
                            fragment.enableInputFields();
                            fragment.showAppealDialogOnUi(meta.getMsg(), phone);

                        } else if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                            fragment.showToast(meta.getMsg());
                            fragment.enableInputFields();
                        } else {
                            fragment.enableInputFields();
                        }
                    } else {
                        // A body that does not parse gives null here.
                        fragment.showToast(R.string.accountsdk_login_request_error);
                        fragment.enableInputFields();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    fragment.enableInputFields();
                }
            } else {
                fragment.enableInputFields();
            }
        }
    }

    // 关闭当前页面
    private void finishActivity() {
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Turns the displayed code into bare digits, for example "+86" becomes "86".
     */
    private String getAreaCodeDigits() {
        return areaCodeView.getText().toString().replace("+", "");
    }

    // 检验输入框是否满足条件，并更新
    private void refreshInputState() {
        String phone = phoneInput.getText().toString();
        if (!TextUtils.isEmpty(phone) && phone.startsWith("1")) {
            verifyButton.setButtonEnabled(true);
        } else {
            verifyButton.setButtonEnabled(false);
        }

        if (phone.length() == 0 || phone.length() == 11) {
            clearIcon.setVisibility(View.GONE);
        } else {
            clearIcon.setVisibility(View.VISIBLE);
        }
    }

    // 进入验证码页面
    private void navigateToSmsVerify(final String phone) {
        final FragmentActivity c = getHostActivity();
        if (c == null || c.isFinishing()) {
            return;
        }
        final PhoneSmsLoginFragment b = this;
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentNavigator navigator = getFragmentNavigator();
                // With a back button and a navigator, the verify fragment replaces this one in the
                // same host; otherwise a separate verify activity starts and this host finishes.
                if (showBackButton && navigator != null) {
                    SmsVerifyFragment fragment = SmsVerifyFragment.newInstance(getAreaCodeDigits(), phone);
                    navigator.switchFragment(b, fragment);
                } else {
                    AccountSdkLoginSmsVerifyDialogActivity.startActivity(c, getAreaCodeDigits(), phone);
                    finishActivity();
                }
            }
        });
    }

    // 切换到UI线程，显示申诉弹窗
    private void showAppealDialogOnUi(final String message, final String phone) {
        Activity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAppealDialog(message, phone);
            }
        });

    }

    // 创建一个新的实例
    public static PhoneSmsLoginFragment newInstance(int pageFrom, @Nullable AccountSdkPhoneExtra extra) {
        PhoneSmsLoginFragment fragment = new PhoneSmsLoginFragment();
        Bundle args = new Bundle();
        args.putInt("pageFrom", pageFrom);
        if (extra != null) {
            args.putParcelable("PhoneExtra", extra);
        }
        fragment.setArguments(args);
        return fragment;
    }

    // 请求验证码
    private void requestSmsCode(String phone) {
        FragmentActivity activity = getHostActivity();
        if (activity instanceof AccountSdkLoginUtils.DialogHost) {
            AccountSdkLoginUtils.showHost(((AccountSdkLoginUtils.DialogHost) activity));
        }

        HttpRequest2 request = new HttpRequest2();
        // The endpoint is the facade's API host plus the SMS-send path.
        request.url(AccountSdkFacade.getApiHost() + AccountApi.SMS_SEND_PATH);

        HashMap<String, String> params = AccountApi.createParams();
        // Sends the area code as bare digits, without the "+".
        params.put("phone_cc", getAreaCodeDigits());
        params.put("phone", phone);
        params.put("login_scene_type", SceneType.HALF_SCREEN.getType());

        AccountApi.signRequest(request, false, "", params, false);
        smsCallback = new SmsRequestCallback(this, phone);
        AccountApi.getHttpClient().execute(request, smsCallback);
    }

    // 恢复输入框可编辑
    private void enableInputFields() {
        Activity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                phoneInput.setEnabled(true);
                phoneInput.setFocusable(true);
                phoneInput.setFocusableInTouchMode(true);
            }
        });
    }

    // 聚焦手机号码输入框
    private void focusPhoneInput() {
        Activity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // 手机号码输入框获焦，调起软键盘
        phoneInput.requestFocus();
        KeyboardUtils.showKeyboard(activity, phoneInput);
    }

    // 账号需要申诉 提示弹窗
    public void showAppealDialog(String message, final String phone) {
        final FragmentActivity activity = getHostActivity();

        // Rebuilt on each call so the message and phone match the latest request; the area code
        // is read when the button is pressed.
        if (appealDialog != null) {
            appealDialog.dismiss();
            appealDialog = null;
        }
        if (appealDialog == null) {
            appealDialog = new CommonDialog.Builder(activity).setCancelable(false)
                    .setCanceledOnTouchOutside(false).setMessage(message)
                    .setNegativeButton(activity.getString(R.string.accountsdk_cancel))
                    .setPositiveButton(activity.getString(R.string.accountsdk_sure))
                    .setButtonListener(new CommonDialog.ButtonListener() {
                        @Override
                        public void onNegativeClick() {
                            // 取消
                            appealDialog.dismiss();
                        }

                        @Override
                        public void onPositiveClick() {
                            // 我要申诉
                            appealDialog.dismiss();
                            // Builds a route of the form
                            // #/client/dispatch?action=account_appeal&appeal_by=1&appeal_scene=13&phone=<phone>&phone_cc=<digits>,
                            // with the phone taken from the request and the area code read at
                            // click time.
                            StringBuilder sb = new StringBuilder();
                            sb.append("#");
                            sb.append("/");
                            sb.append("client");
                            sb.append("/");
                            sb.append("dispatch");
                            sb.append("?");
                            sb.append("action");
                            sb.append("=");
                            sb.append("account_appeal");
                            sb.append("&");
                            sb.append("appeal_by");
                            sb.append("=");
                            sb.append("1");
                            sb.append("&");
                            sb.append("appeal_scene");
                            sb.append("=");
                            sb.append("13");
                            sb.append("&");
                            sb.append("phone");
                            sb.append("=");
                            sb.append(phone);
                            sb.append("&");
                            sb.append("phone_cc");
                            sb.append("=");
                            sb.append(getAreaCodeDigits());
                            String uri = sb.toString();
                            AccountSdkFacade.openWebView(activity, uri);
                            finishActivity();
                        }

                        @Override
                        public void onNeutralClick() {
                        }
                    }).build();
        }
        appealDialog.show();
    }

    /**
     * 一键登录 当前手机号码登录
     */
    public void showQuickLoginDialog() {
        if (quickLoginDialog == null) {
            quickLoginDialog = new CommonDialog.Builder(getHostActivity()).setTitle(getResources().getString(R.string.accountsdk_login_dialog_title)).setMessage(getString(R.string.accountsdk_login_phone_dialog_content)).setNegativeButton(getString(R.string.accountsdk_cancel)).setPositiveButton(getString(R.string.accountsdk_login_phone_dialog_confirm)).setButtonListener(new CommonDialog.ButtonListener() {
                @Override
                public void onNegativeClick() {
                    // 取消
                    quickLoginDialog.dismiss();
                }

                @Override
                public void onPositiveClick() {
                    // 一键登录
                    quickLoginDialog.dismiss();
                    // Passes the same phone extra on to SMS login, then finishes this host.
                    AccountSdkLoginSmsActivity.launchSmsLogin(getHostActivity(), phoneExtra);
                    finishActivity();
                }

                @Override
                public void onNeutralClick() {
                }
            }).build();
        }
        quickLoginDialog.show();
    }

    // 添加手机号输入注册回调
    public void addPhoneTextWatcher() {
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the icon for any non-empty text; afterTextChanged runs next and calls
                // refreshInputState, which hides it again at exactly 11 characters, so that rule
                // has the final say.
                if (!TextUtils.isEmpty(s)) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 检验输入框是否满足条件，并更新
                refreshInputState();
            }
        });
        // refresh input state once after registering the listener
        refreshInputState();
    }

    @Override
    public void onClick(View v) {
        final FragmentActivity activity = getHostActivity();
        int iv_id = v.getId();
        if (iv_id == R.id.iv_login_close) {
            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "2", "C4A2L1S3");
            // 关闭当前页面
           FragmentNavigator navigator = getFragmentNavigator();
           if (navigator != null && navigator.shouldShowBackIcon(this)) {
               navigator.goBack();
           } else {
               finishActivity();
           }

        } else if (iv_id == R.id.iv_login_phone) {
            // 一键登录
            showQuickLoginDialog();

        } else if (iv_id == R.id.btn_login_verify) {
            // 验证码登录
            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "2", "C4A2L1S1");
            boolean isConnected = NetworkUtils.isNetworkAvailable(activity);
            if (!isConnected) {
                showToast(R.string.accountsdk_error_network);
                return;
            }
            String phone = phoneInput.getText().toString();
            // Stricter than the button rule: "1380000" enables the button but fails here because
            // it is not 11 characters long, and shows an error toast instead of sending.
            if (TextUtils.isEmpty(phone) || !phone.startsWith("1") || phone.length() != 11) {
                showToast(R.string.accountsdk_login_phone_error);
                return;
            }
            requestSmsCode(phone);
            // Blocks further editing while the request runs; enableInputFields gives focus back on
            // failure or appeal.
            phoneInput.setFocusable(false);
            phoneInput.setFocusableInTouchMode(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.accountsdk_login_sms_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appealDialog != null) {
            appealDialog.dismiss();
        }
        if (quickLoginDialog != null) {
            quickLoginDialog.dismiss();
        }
        smsCallback = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // 重新显示时，如果当前页面在最上层则重新聚焦输入框
        super.onHiddenChanged(hidden);
        if (!hidden) {
            FragmentNavigator navigator = getFragmentNavigator();
            if (navigator != null && navigator.isTopFragment(PhoneSmsLoginFragment.this)) {
                focusPhoneInput();
            }
        }
    }

    @Override
    public void onResume() {
        // 当前页面在最上层时重新聚焦输入框
        super.onResume();
        FragmentNavigator navigator = getFragmentNavigator();
        if (navigator != null && navigator.isTopFragment(this)) {
            // Posted to the input's message queue so focus and the keyboard request run after the
            // work already queued on that view.
            phoneInput.post(new Runnable() {
                @Override
                public void run() {
                    focusPhoneInput();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView close = (ImageView) view.findViewById(R.id.iv_login_close);
        TextView title = (TextView) view.findViewById(R.id.tv_login_title);
        phoneInput = (AccountSdkClearEditText) view.findViewById(R.id.et_login_phone);
        clearIcon = (ImageView) view.findViewById(R.id.iv_login_phone);
        verifyButton = (AccountCustomButton) view.findViewById(R.id.btn_login_verify);
        areaCodeView = (TextView) view.findViewById(R.id.tv_login_quick_areacode);
        TextView agreement = (TextView) view.findViewById(R.id.tv_login_agreement);

        // Assumes arguments are present, which newInstance guarantees; without them the getInt
        // call throws.
        Bundle extras = getArguments();
        phoneExtra = AccountSdkPhoneExtra.getPhoneExtra(extras);
        pageFrom = extras.getInt("pageFrom", 0);
        title.setText(R.string.accountsdk_login_quick_dialog_sure); // 登录

        close.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        verifyButton.setOnClickListener(this);

        ViewStub bottomSwitch = (ViewStub) view.findViewById(R.id.login_with_sms_or_password);
        // A ViewStub can be inflated only once, which fits here because onViewCreated runs once
        // per created view.
        View switchButton = bottomSwitch.inflate();
        View withPasswordView = switchButton.findViewById(R.id.tv_with_password);
        withPasswordView.setVisibility(View.VISIBLE); // 密码登录
        withPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getHostActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (pageFrom == 0) {
                    StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C2A2L7");
                } else {
                    StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C4A2L1S2");
                }

                Editable editable = phoneInput.getText();
                // Saves the trimmed number in a static field on AccountAppealHelper, and only when
                // it is non-blank, before the password-login screen opens.
                if (!TextUtils.isEmpty(editable.toString().trim())) {
                    AccountAppealHelper.phone = phoneInput.getText().toString().trim();
                }
                AccountSdkLoginPhoneActivity.start(activity, phoneExtra);
            }
        });

        // 需要时显示返回按钮
        FragmentNavigator navigator = getFragmentNavigator();
        if (navigator != null) {
            showBackButton = navigator.shouldShowBackIcon(this);
            if (showBackButton) {
                close.setImageResource(R.drawable.accountsdk_mtrl_back_sel);
            }
        }

        if (phoneExtra != null) {
            if (!TextUtils.isEmpty(phoneExtra.getAreaCode())) {
                final String areaCode = phoneExtra.getAreaCode();
                // Gives the shown code a single leading "+": "86" becomes "+86" and "+86" is kept
                // as is.
                if (areaCode.startsWith("+")) {
                    areaCodeView.setText(phoneExtra.getAreaCode());
                } else {
                    areaCodeView.setText(String.format("+%s", phoneExtra.getAreaCode()));
                }
            }

            if (!TextUtils.isEmpty(phoneExtra.getPhoneNumber())) {
                phoneInput.setText(phoneExtra.getPhoneNumber());
            }
        }

        // Puts the cursor after any prefilled number.
        phoneInput.setSelection(phoneInput.getText().length());
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Done hides the keyboard and consumes the event; other actions return false so
                // default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(getHostActivity());
                    return true;
                }
                return false;
            }
        });

        AgreementTextHelper.showRuleAgreement(getHostActivity(), agreement, true); // 注册登录账号协议

        // 添加手机号输入注册回调
        addPhoneTextWatcher();
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "1", "C4A1L1");
        // Runs last so the length filter sees the area code text, including its "+", after any
        // prefill from the phone extra.
        LoginInputHelper.setPhoneLengthFilter(getHostActivity(), areaCodeView.getText().toString(), phoneInput);
    }
}
