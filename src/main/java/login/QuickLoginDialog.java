/*
 * Fragment offering one-tap login through the device's mobile operator, with an SMS login link as
 * a fallback. initViews shows the operator's number text and agreement links when an operator is
 * detected, resets QuickLogin.quickLoginFailCount and wires the close and login buttons to
 * onClick. operatorName, set in initViews, is attached to every statistics event the page reports.
 * The login button calls QuickLogin.quickLogin only when the network is up, an operator is found
 * and the host is a BaseAccountSdkActivity.
 */
package login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import account.api.StatisticsReporter;
import utils.NetworkUtils;
import account.web.BaseAccountFragment;
import app.login.QuickLogin;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.screen.AccountSdkLoginScreenSmsActivity;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.open.MobileOperator;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.AgreementTextHelper;
import com.renvozo.library.account.util.MobileOperatorHelper;
import com.renvozo.library.account.widget.AccountHighLightTextView;
import login.agreement.OperatorAgreementTexts;
import quicklogin.operator.QuickLoginFactory;

public class QuickLoginDialog extends BaseAccountFragment implements View.OnClickListener {
    /**
     * Read from the arguments in onViewCreated and passed unchanged to the quick-login call or the
     * SMS page.
     */
    @Nullable
    private AccountSdkPhoneExtra phoneExtra;
    /**
     * Stays null when no operator is detected, and statistics events then carry a null value.
     */
    @Nullable
    private String operatorName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_sdk_quick_login_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is read before initViews so the field is already set when any click handler wired
        // there runs.
        phoneExtra = AccountSdkPhoneExtra.getPhoneExtra(getArguments());
        initViews(view);
    }

    private void initViews(View view) {
        ImageView mIvClose = view.findViewById(R.id.iv_login_close);
        TextView mTvTitle = view.findViewById(R.id.tv_login_title);
        TextView mTvQuickNumber = view.findViewById(R.id.tv_login_quick_number);
        Button mBtnQuick = view.findViewById(R.id.btn_login_quick);
        TextView mTvAgreementHref = view.findViewById(R.id.tv_quick_login_agreement);
        TextView mTvServiceHref = view.findViewById(R.id.tv_login_operator);

        mTvTitle.setText(getResources().getString(R.string.accountsdk_title_operator_login));
        ViewStub stubView = view.findViewById(R.id.with_sms_or_password);
        // ViewStub.inflate throws IllegalStateException if called twice, so initViews must run
        // only once for each inflated view.
        AccountHighLightTextView mTvSmsLogin = stubView.inflate().findViewById(R.id.tv_with_sms);
        mTvSmsLogin.setText(R.string.accountsdk_login_quick_dialog_sure_zh);
        mTvSmsLogin.setVisibility(View.VISIBLE);
        mTvSmsLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getHostActivity();
                // Ignores the tap when the host is gone or finishing.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "10", "2", "C10A2L1S3", operatorName);
                FragmentNavigator navigator = getNavigator();
                if (navigator != null) {
                    PhoneSmsLoginFragment loginFragment = PhoneSmsLoginFragment.newInstance(1, phoneExtra);
                    navigator.switchFragment(QuickLoginDialog.this, loginFragment);
                } else {
                    // Without a navigator this starts the SMS activity with mode 1 and leaves the
                    // host activity open.
                    AccountSdkLoginScreenSmsActivity.start(activity, 1, phoneExtra);
                }
            }
        });
        MobileOperator operator = MobileOperatorHelper.getMobileOperator(getHostActivity());
        // With no operator, the number and operator text views keep their layout defaults, and the
        // agreement helper below receives an empty operator name.
        if (operator != null) {
            operatorName = operator.getOperatorName();
            mTvQuickNumber.setText(QuickLoginFactory.getProvider(operator).getToken2());
            mTvAgreementHref.setText(OperatorAgreementTexts.getPrivacyRuleText(getHostActivity(), operator.getOperatorName()));
            mTvServiceHref.setText(OperatorAgreementTexts.getServiceText(getHostActivity(), operator.getOperatorName()));
        }
        AgreementTextHelper.showQuickLoginAgreement(getHostActivity(), mTvAgreementHref, operator == null ? "" : operator.getOperatorName());
        // The failure counter is reset each time this page's views are built.
        QuickLogin.quickLoginFailCount = 0;
        FragmentNavigator navigator = getNavigator();
        // Shows a back arrow exactly when closePage would go back rather than finish, so the icon
        // matches the action.
        if (navigator != null && navigator.shouldShowBackIcon(this)) {
            mIvClose.setImageResource(R.drawable.accountsdk_mtrl_back_sel);
        }
        mIvClose.setOnClickListener(this);
        mBtnQuick.setOnClickListener(this);

        StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "10", "1", "C10A1L1", operatorName);
    }

    public static QuickLoginDialog newInstance(AccountSdkPhoneExtra phoneExtra) {
        QuickLoginDialog dialog = new QuickLoginDialog();
        Bundle args = new Bundle();
        if (phoneExtra != null) {
            args.putParcelable("PhoneExtra", phoneExtra);
        }
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Reports the close event, then pops back through the navigator when it allows a back step,
     * and otherwise finishes the host activity.
     */
    public void closePage() {
        StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "10", "2", "C10A2L1S4", operatorName);
        FragmentNavigator navigator = getNavigator();
        if (navigator != null && navigator.shouldShowBackIcon(this)) {
            navigator.goBack();
        } else {
            getHostActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getHostActivity();
        int viewId = v.getId();
        // Only the close and quick-login ids are handled, and any other view id is ignored.
        if (viewId == R.id.iv_login_close) {
            closePage();
        } else if (viewId == R.id.btn_login_quick) {
            StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "10", "2", "C10A2L1S1", operatorName);
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // Host dialogs are dismissed before the login starts, and only when the activity
                // implements DialogHost.
                if (activity instanceof AccountSdkLoginUtils.DialogHost) {
                    AccountSdkLoginUtils.dismissHostDialogs(((AccountSdkLoginUtils.DialogHost) activity));
                }
                MobileOperator operator = MobileOperatorHelper.getMobileOperator(activity);
                // The operator is looked up again at click time. If none is found, or the host is
                // not a BaseAccountSdkActivity, the tap reports its event and does nothing else.
                if (operator != null) {
                    if (activity instanceof BaseAccountSdkActivity) {
                        QuickLogin.quickLogin(((BaseAccountSdkActivity) activity), operator.getOperatorName(), 1, phoneExtra);
                    }
                }
            } else {
                showToast(R.string.accountsdk_error_network);
            }
        }
    }
}
