/*
 * Shows a half-screen bind dialog that offers the phone number of the mobile operator reported by
 * MobileOperatorHelper, with an SMS bind fallback and cancel or skip actions whose layout depends
 * on a BindUIMode. newInstance stores the mode in the arguments, onViewCreated reads it back, and
 * setupViews builds the views, records operatorName and wires the buttons. The bind button runs
 * startQuickBind, which asks the matching operator provider for a token and passes it to
 * startQuickLogin, which builds the request map for a lazily created PhoneBindRequester. An
 * EventBus subscriber, registered in onCreate and unregistered in onDestroy, finishes the host
 * activity on exit, success or skip events.
 */
package login

import account.api.StatisticsReporter
import account.web.BaseAccountFragment
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import login.assoc.AssocPhoneLogin
import app.account.login.PhoneBindRequester
import app.account.login.QuickBindPresenter
import app.login.AccountAppealHelper
import app.login.QuickLogin
import app.model2.ActivityRef
import app.model2.FlagHolder
import app.model2.ToggleHolder
import com.renvozo.library.account.R
import com.renvozo.library.account.activity.BaseAccountSdkActivity
import com.renvozo.library.account.activity.screen.bind.AccountSdkBindPhoneDialogActivity
import com.renvozo.library.account.common.enums.BindUIMode
import com.renvozo.library.account.common.enums.SceneType
import com.renvozo.library.account.open.MobileOperator
import com.renvozo.library.account.util.AccountSdkLoginUtils
import com.renvozo.library.account.util.AgreementTextHelper
import com.renvozo.library.account.util.MobileOperatorHelper
import com.renvozo.library.account.widget.AccountCustomButton
import com.renvozo.library.account.widget.AccountHighLightTextView
import login.agreement.OperatorAgreementTexts
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import quicklogin.operator.CmccParams
import quicklogin.operator.CtccParams
import quicklogin.operator.LegacyParams
import quicklogin.operator.QuickLoginFactory
import quicklogin.operator.TokenCallback

/**
 * Implements View.OnClickListener only for the close icon; every other button gets its own
 * anonymous listener in setupViews.
 */
class QuickBindFragment : BaseAccountFragment(), View.OnClickListener {

    // region Vars
    private var operatorName: String? = null
    /**
     * Built on the first startQuickLogin that has a non-empty token, then reused by later
     * attempts.
     */
    private var loginHelper: PhoneBindRequester? = null
    /**
     * The default is replaced in onViewCreated by the mode from the arguments, before setupViews
     * picks the bottom layout with it.
     */
    private var bindUiMode: BindUIMode = BindUIMode.CANCEL_AND_BIND
    /**
     * An inner class, so its handlers can reach this fragment's activity.
     */
    private val eventSubscriber = EventSubscriber()
    // endregion

    // region Event Functions
    inner class EventSubscriber {

        // Called in onCreate and paired with unregister in onDestroy, so events reach the fragment
        // for its whole lifetime, not just while its view exists.
        fun register() = EventBus.getDefault().register(this)

        fun unregister() = EventBus.getDefault().unregister(this)

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onExitEvent(event: ActivityRef) {
            activity?.finish()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onSuccessEvent(event: FlagHolder) {
            // Only an enabled flag closes the activity; FlagHolder events with the flag off are
            // ignored.
            if (event.isEnabled) {
                activity?.finish()
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onSkipEvent(event: ToggleHolder) {
            // The skip button below posts a ToggleHolder too, so this handler also runs after that
            // button's own finish call.
            activity?.finish()
        }
    }
    // endregion

    override fun onClick(view: View) {
        if (view.id == R.id.iv_login_close) {
            StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "13", "2", "C13A2L1S2", operatorName)
            handleClose()
        }
    }

    // region Accessories
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventSubscriber.register()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.account_sdk_quick_bind_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was created without arguments; newInstance always supplies them.
        val arguments = arguments!!
        val mode = arguments.getSerializable("EXTRA_BIND_UI_MODE")
        // The cast needs a non-null BindUIMode under the key; newInstance always stores one,
        // falling back to CANCEL_AND_BIND.
        bindUiMode = mode as BindUIMode
        setupViews(view)
        // Sent after setupViews so operatorName already holds the detected operator, or null if
        // there is none.
        StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "13", "1", "C13A1L1", operatorName)
    }

    override fun onDestroy() {
        super.onDestroy()
        eventSubscriber.unregister()
    }
    // endregion

    // region Views
    private fun setupViews(rootView: View) {
        // The quick login button is hidden because binding goes through btn_bind instead.
        rootView.findViewById<View>(R.id.btn_login_quick).visibility = View.GONE
        val backButton = rootView.findViewById<ImageView>(R.id.iv_login_close)
        val hintTV = rootView.findViewById<TextView>(R.id.tv_login_title)
        val quickLoginButton = rootView.findViewById<TextView>(R.id.tv_login_quick_number)
        val statementTV = rootView.findViewById<TextView>(R.id.tv_quick_login_agreement)
        val agreementCMCC = rootView.findViewById<TextView>(R.id.tv_login_operator)
        hintTV.text = resources.getString(R.string.accountsdk_bind_title_only_zh)
        // setup SMS button
        val smsButtonStub = rootView.findViewById<ViewStub>(R.id.with_sms_or_password)
        // A ViewStub can be inflated only once, so setupViews must run once per created view.
        smsButtonStub.inflate().findViewById<AccountHighLightTextView>(R.id.tv_with_sms).run {
            setText(R.string.accountsdk_bind_phone_buttom_only_zh)
            visibility = View.VISIBLE
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "13", "2", "C13A2L1S6", operatorName)
                    // Copied into a local value so the null check smart-casts; with no navigator
                    // the SMS bind opens in a separate dialog activity instead of a fragment swap.
                    val navigator = navigator
                    if (null != navigator) {
                        val fragment = BindPhoneFragment.newInstance(bindUiMode)
                        navigator.switchFragment(this@QuickBindFragment, fragment)
                    } else {
                        AccountSdkBindPhoneDialogActivity.startFromFragment(this@QuickBindFragment, bindUiMode)
                    }
                }
            })
        }
        // region setup operator agreements
        MobileOperatorHelper.getMobileOperator(activity)?.let {
            operatorName = it.operatorName
            val provider = QuickLoginFactory.getProvider(it)
            quickLoginButton.text = provider.getToken2()
            statementTV.text = OperatorAgreementTexts.getPrivacyRuleText(activity, it.operatorName)
            agreementCMCC.text = OperatorAgreementTexts.getServiceText(activity, it.operatorName)
        }
        // A missing operator is passed on as an empty string rather than null.
        AgreementTextHelper.showCmccAgreement(activity, statementTV, if (operatorName == null) "" else operatorName!!)
        // endregion
        QuickLogin.quickLoginFailCount = 0
        // setup back button icon
        navigator?.let {
            if (it.shouldShowBackIcon(this)) {
                backButton.setImageResource(R.drawable.accountsdk_mtrl_back_sel)
            }
        }
        // setup bottom actions
        val bottomStub = rootView.findViewById<ViewStub>(R.id.vs_bottom_buttons)
        // Any mode other than the two listed falls back to the plain cancel-and-bind layout.
        val layoutId = when (bindUiMode) {
            BindUIMode.CANCEL_AND_BIND -> R.layout.accountsdk_cancel_and_bind_zh
            BindUIMode.IGNORE_AND_BIND -> R.layout.accountsdk_ignore_and_bind_zh
            else -> R.layout.accountsdk_cancel_and_bind
        }
        bottomStub.layoutInflater = LayoutInflater.from(activity)
        bottomStub.setLayoutResource(layoutId)
        val bottomRoot = bottomStub.inflate()
        // Looked up from rootView, not bottomRoot, so the bind button can be found whether it sits
        // in the main layout or in the inflated bottom part.
        val btnSure = rootView.findViewById<AccountCustomButton>(R.id.btn_bind)
        // Nullable because a bottom layout may not contain a cancel or ignore button; the safe
        // calls below then skip wiring it.
        val btnCancel = bottomRoot.findViewById<View?>(R.id.btn_cancel)
        val btnSkip = bottomRoot.findViewById<View?>(R.id.btn_ignore)
        btnSure.setText(R.string.accountsdk_quick_bind_button)
        btnSure.isEnabled = true
        btnSure.setButtonEnabled(true)
        btnSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startQuickBind()
            }
        })
        btnCancel?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "13", "2", "C13A2L1S3", operatorName)
                activity!!.finish()
            }
        })
        btnSkip?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "13", "2", "C13A2L1S4", operatorName)
                // The event carries this activity, and the fragment's own subscriber receives it
                // as well.
                EventBus.getDefault().post(ToggleHolder(true).apply { setActivity(this@QuickBindFragment.activity) })
                activity!!.finish()
            }
        })
        backButton.setOnClickListener(this)
    }
    // endregion

    // region Private Functions
    private fun startQuickBind() {
        // Repeated taps within 300 ms are ignored, so one tap starts only one token request.
        if (isFastClick(300L)) return
        StatisticsReporter.reportEventWithValue(SceneType.HALF_SCREEN, "13", "2", "C13A2L1S1", operatorName)
        val activity = activity as BaseAccountSdkActivity
        // An empty operatorName means no operator was detected, so nothing is requested; a failed
        // network check also stops here.
        if (TextUtils.isEmpty(operatorName) || !AccountAppealHelper.checkNetwork(activity, true)) {
            return
        }
        AccountSdkLoginUtils.dismissHostDialogs(activity)
        // Only the three names known to QuickLogin start a token fetch; any other operatorName
        // falls through and does nothing.
        when (operatorName) {
            QuickLogin.cmccName -> QuickLoginFactory.getProvider(MobileOperator.CMCC).fetchToken(activity.applicationContext,
                    object : TokenCallback<CmccParams> {
                        override fun onTokenFetched(mobileOperator: MobileOperator, tokenParams: CmccParams?) {
                            // Provider state is cleared before the bind request starts, in each of
                            // the three callbacks.
                            QuickLoginFactory.clearAll()
                            // A null tokenParams becomes an empty token, which startQuickLogin
                            // treats as a failure and reports.
                            startQuickLogin(MobileOperator.CMCC.operatorName, tokenParams?.getToken() ?: "", tokenParams?.toMap())
                        }
                    })
            QuickLogin.ctccName -> QuickLoginFactory.getProvider(MobileOperator.CTCC).fetchToken(activity.applicationContext,
                    object : TokenCallback<CtccParams> {
                        override fun onTokenFetched(mobileOperator: MobileOperator, tokenParams: CtccParams?) {
                            QuickLoginFactory.clearAll()
                            startQuickLogin(MobileOperator.CTCC.operatorName, tokenParams?.getToken() ?: "", tokenParams?.toMap())
                        }
                    })
            QuickLogin.cuccName -> QuickLoginFactory.getProvider(MobileOperator.CUCC).fetchToken(activity.applicationContext,
                    object : TokenCallback<LegacyParams> {
                        override fun onTokenFetched(mobileOperator: MobileOperator, tokenParams: LegacyParams?) {
                            QuickLoginFactory.clearAll()
                            startQuickLogin(MobileOperator.CUCC.operatorName, tokenParams?.getToken() ?: "", tokenParams?.toMap())
                        }
                    })
        }
    }

    private fun startQuickLogin(platform: String, token: String, params: Map<String, String>?) {
        // Returns quietly when the fragment is detached or the activity is of another type, for
        // example when the token arrives late.
        val activity = activity as? BaseAccountSdkActivity ?: return
        // On an empty token the host is dismissed; the error message is shown only if the activity
        // is still alive.
        if (TextUtils.isEmpty(token) || activity.isFinishing) {
            AccountSdkLoginUtils.dismissHost(activity)
            if (!activity.isFinishing) {
                activity.showErrorMessage(resources.getString(R.string.accountsdk_login_request_error))
            }
            return
        }
        if (null == loginHelper) {
            loginHelper = PhoneBindRequester(activity,
                    SceneType.HALF_SCREEN,
                    QuickBindPresenter(bindUiMode, activity, AssocPhoneLogin(activity)))
        }
        // For example, a CMCC token gives is_operators=1, platform set to the CMCC operatorName,
        // plus every entry from tokenParams.toMap().
        val requestParams = HashMap<String, String>()
        requestParams["is_operators"] = "1"
        requestParams["platform"] = platform
        // Added last, so any provider entries named is_operators or platform replace the values
        // set above.
        params?.let { requestParams.putAll(params) }
        loginHelper?.checkRegistered(requestParams)
    }

    /**
     * Goes back within the navigator when it shows a back icon for this fragment; otherwise, or
     * with no navigator, the whole activity is finished.
     */
    private fun handleClose() = navigator.let {
        if (it != null && it.shouldShowBackIcon(this)) {
            it.goBack()
        } else {
            activity!!.finish()
        }
    }
    // endregion

    companion object {

        /**
         * A null mode is stored as CANCEL_AND_BIND, so onViewCreated always finds a non-null mode
         * under the key.
         */
        fun newInstance(mode: BindUIMode?): QuickBindFragment =
                QuickBindFragment().apply {
                    arguments = Bundle().apply {
                        val safeMode = mode ?: BindUIMode.CANCEL_AND_BIND
                        putSerializable("EXTRA_BIND_UI_MODE", safeMode)
                    }
                }
    }
}
